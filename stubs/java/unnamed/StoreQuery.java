package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the log transport's store query: loads every stored delivery context. */
public final class StoreQuery {
    public final int kind;

    public StoreQuery(int kind) {
        this.kind = kind;
    }

    /**
     * Whatever its kind, this stub's query only lists every stored context.
     */
    public Object apply(SQLiteDatabase db) {
        List<DeliveryContext> contexts = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT backend_name, priority FROM transport_contexts", null)) {
            while (cursor.moveToNext()) contexts.add(new DeliveryContext(cursor.getString(0), cursor.getInt(1)));
        }
        return contexts;
    }
}
