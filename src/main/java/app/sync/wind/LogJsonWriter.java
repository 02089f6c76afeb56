package app.sync.wind;

import app.sync.Spot2;
import app.sync.SyncSerializer;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Writes logs, with their windsurf conditions, as a JSON array.
 */
public class LogJsonWriter extends SyncSerializer {

    public LogJsonWriter(OutputStream out) throws UnsupportedEncodingException {
        super(out);
    }

    /**
     * Appends the conditions after the base fields in the same object, under the keys
     * LogJsonReader reads back. The item's conditions must be a ConditionsData or the cast throws.
     */
    @Override
    protected void writeLog(Spot2 item) {
        super.writeLog(item);
        ConditionsData cd = (ConditionsData) item.getServerSession();
        writer.a("sail", cd.sail);
        writer.a("board", cd.board);
        writer.a("direction", cd.direction);
        writer.a("water", cd.water);
        writer.a("wind", cd.wind);
    }

    // one JSON object per log
    protected void writeEntry(Spot2 item) {
        writer.r();
        writeLog(item);
        writer.p();
    }

    /**
     * Writes every item under "logs". Returns false on any exception; output already written is
     * not undone here.
     */
    public boolean writeEntries(ArrayList<Spot2> items) {
        try {
            writer.b("logs");
            for (Spot2 item : items) {
                writeEntry(item);
            }
            writer.o();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

}
