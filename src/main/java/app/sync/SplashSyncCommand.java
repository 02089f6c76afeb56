/*
 * Sends a GET_SPLASH command to the server. On a COMMAND_OK reply it records the client-server
 * clock drift and downloads the splash image that suits the orientation into the splash cache.
 * writeRequest serialises the command from the input bundle. parseResponse reads the
 * ResponseParser result, turns any other code or a download failure into a ResponseException, and
 * returns null on success.
 */
package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.lornerex.data.CalendarDate;
import com.lornerex.data.TextPair;
import com.lornerex.service.RequestResult;
import com.lornerex.utilities.TimeConstants;
import com.lornerex.windsurf.R;

import app.cache.SplashCache;
import app.cache.UserPrefs;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.wind.LogJsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class SplashSyncCommand extends BaseSyncTask implements RequestResult
	{

	public SplashSyncCommand(Context context, Bundle inputBundle)
		{
		super(context, inputBundle);
		setEndpoint("https://api.example/sync_command.php");
		setMethod(HttpMethod.POST);
		}

	@Override
	protected void writeRequest(
			OutputStream output, Bundle inputBundle) throws ErrorCodeException,
			StatusException
		{
		SyncSerializer out = null;
		try
			{
			out = new LogJsonWriter(output);
			// A false return from either writer step is raised as a StatusException, and an
			// IOException is wrapped as an ErrorCodeException.
			if (!out.beginRecord())
				{
				throw new StatusException(R.string.error_while_sending_request);
				}
			if (!out.writeCommand(CommandType.GET_SPLASH, inputBundle))
				{
				throw new StatusException(R.string.error_while_sending_request);
				}
			}
		catch (IOException e)
			{
			throw new ErrorCodeException(
				e, R.string.error_while_sending_request);
			}
		finally
			{
			// finish runs in finally, so the writer is finished on success and on each failure
			// path.
			if (out != null)
				{
				out.finish();
				}
			}
		}

	@Override
	protected Bundle parseResponse(ResponseParser parser)
			throws ResponseException
		{
		ResponseCode code = parser.getResponseCode();
		if (code == ResponseCode.COMMAND_OK)
			{
			try
				{
				// Calculate the time drift between the server and the client
				CalendarDate date = new CalendarDate();
				// Drift is in seconds: client milliseconds are cut to seconds, then server time is
				// subtracted. For example, 1,000,500 ms gives 1000 s, and with server time 990 the
				// drift is 10.
				long drift =
					date.getTimeMillis() / TimeConstants.SECOND_MILLIS -
							parser.getServerTime();
				UserPrefs.getInstance(getContext()).setTimeDrift(drift);
				downloadSplash(parser.getItems(), parser.getServerTime());
				}
			catch (ErrorCodeException e)
				{
				throw new ResponseException(e);
				}
			catch (StatusException e)
				{
				throw new ResponseException(e);
				}
			}
		else
			{
			throw new ResponseException(
				"Server responded with an unexpected response code", code);
			}

		return null;
		}

	private void downloadSplash(ArrayList<Object> items, long serverTime)
			throws ErrorCodeException, StatusException
		{
		// Only a response whose items hold exactly one object is used; otherwise nothing is
		// downloaded and no error is raised.
		if (items == null || items.size() != 1)
			{
			return;
			}
		Object obj = items.get(0);
		if (obj instanceof TextPair)
			{
			boolean isPortrait =
				getContext().getResources().getBoolean(R.bool.splash_portrait);
			TextPair pair = (TextPair) obj;
			// Portrait devices take the "port" URL (second), and others the "land" URL (first), as
			// parseSplashUrls filled them.
			String url = isPortrait ? pair.second : pair.first;
			Bundle bundle = new Bundle();
			// The parsed path is appended to a fixed base address.
			bundle.putString("filename", "https://api.example" + url);
			bundle = new ImageRequest(getContext(), bundle).execute();
			Bitmap bmp = ((Bitmap) bundle.getParcelable("bitmap"));
			// The last-update time is stored only when a bitmap came back, so a failed download
			// keeps the previous value.
			if (bmp != null)
				{
				SplashCache cache = new SplashCache(getContext());
				cache.saveSplash(bmp);
				UserPrefs.getInstance(getContext()).setSplashLastUpdate(
					serverTime);
				}
			}
		}
	}
