/*
 * Serializes log records through the base class's Jackson generator, appending five condition
 * fields after each record's base fields. writeEntries writes the records as a "logs" array field
 * with one object per record, and reports any failure as false.
 */
package app.sync.wind;

import app.sync.LogSyncRecord;
import app.sync.SyncSerializer;

import java.io.OutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes logs, with their windsurf conditions, as a JSON array.
 */
public class LogJsonWriter extends SyncSerializer {

    public LogJsonWriter(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeLog(LogSyncRecord item) throws IOException {
        super.writeLog(item);
        // The cast requires each record to carry a ConditionsData. Any other conditions type
        // throws ClassCastException, which writeEntries catches and reports as false.
        ConditionsData cd = (ConditionsData) item.getConditions();
        writer.writeNumberField("sail", cd.sail);
        writer.writeStringField("board", cd.board);
        writer.writeNumberField("direction", cd.direction);
        writer.writeNumberField("water", cd.water);
        writer.writeNumberField("wind", cd.wind);
    }

    // one JSON object per log
    protected void writeEntry(LogSyncRecord item) throws IOException {
        writer.writeStartObject();
        writeLog(item);
        writer.writeEndObject();
    }

    public boolean writeEntries(ArrayList<LogSyncRecord> items) {
        try {
            // writeArrayFieldStart writes a field name, so the generator must already be inside an
            // open object when this is called.
            writer.writeArrayFieldStart("logs");
            for (LogSyncRecord item : items) {
                writeEntry(item);
            }
            writer.writeEndArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

}
