/*
 * Keeps Transactions in a local SQLite database. Open must run first, because m_oDb stays null
 * until then. A call made earlier fails inside its try and returns 1. Each row holds the key, the
 * capture time in milliseconds for sorting, and the Java-serialized object. RetrieveAll
 * deserializes each row and resets its results when its result-type count differs from the one set
 * here. Every exception is caught and becomes a return of 1, with its text kept for getLastError.
 * A later success does not clear that text.
 */
package com.nortatec.android.mobileidbc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * The saved transactions, in a local SQLite database: one row a transaction, keyed by its Key, the
 * transaction itself serialized. Each call returns 0 on success, else 1 with getLastError.
 */
public class TransactionDataSrc extends SQLiteOpenHelper {
    private static final String TABLE = "Transactions";
    private SQLiteDatabase m_oDb;
    private int m_iNumResultTypes = 0;
    private String m_sLastError = "";

    public TransactionDataSrc(Context oContext) {
        // Schema version 1. onUpgrade does nothing, so raising this number leaves existing tables
        // unchanged.
        super(oContext, "MobileID.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase oDb) {
        // TKey is the primary key, so inserting an existing key fails.
        oDb.execSQL("CREATE TABLE " + TABLE + " (TKey TEXT PRIMARY KEY, DTCaptured INTEGER, Data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase oDb, int iOld, int iNew) {
    }

    public String getLastError() { return m_sLastError; }

    // a saved transaction with another number of result types starts its results afresh
    public void setNumResultTypes(int iValue) { m_iNumResultTypes = iValue; }

    /**
     * toString gives the exception's class name and its message.
     */
    private int fail(Exception e) {
        m_sLastError = e.toString();
        return 1;
    }

    public int Open() {
        try {
            // On first use this creates the database and runs onCreate to make the table.
            m_oDb = getWritableDatabase();
            return 0;
        } catch (Exception e) {
            return fail(e);
        }
    }

    // newest first
    public int RetrieveAll(List<Transaction> oTransactions) {
        // Newest capture first; transactions never stamped, at time 0, come last.
        // try-with-resources closes the cursor on every path.
        try (Cursor oCursor = m_oDb.query(TABLE, new String[]{"Data"}, null, null, null, null, "DTCaptured DESC")) {
            // If a row fails to deserialize, the list keeps the rows read before it and the call
            // returns 1.
            oTransactions.clear();
            while (oCursor.moveToNext()) {
                Transaction oTransaction = (Transaction) new ObjectInputStream(new ByteArrayInputStream(oCursor.getBlob(0))).readObject();
                // Resetting discards that transaction's saved per-type results. One saved with 2
                // types, read with 3, comes back with all 3 pending and no hits.
                if (oTransaction.getNumResultTypes() != m_iNumResultTypes) {
                    oTransaction.setNumResultTypes(m_iNumResultTypes);
                }
                oTransactions.add(oTransaction);
            }
            return 0;
        } catch (Exception e) {
            return fail(e);
        }
    }

    private ContentValues values(Transaction oTransaction) throws Exception {
        ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oOut = new ObjectOutputStream(oBytes)) {
            oOut.writeObject(oTransaction);
        }
        ContentValues oValues = new ContentValues();
        oValues.put("TKey", oTransaction.getKey());
        // Milliseconds since the epoch, which the descending sort in RetrieveAll relies on.
        oValues.put("DTCaptured", oTransaction.getDTCaptured().getTime());
        oValues.put("Data", oBytes.toByteArray());
        return oValues;
    }

    public int Insert(Transaction oTransaction) {
        try {
            // insertOrThrow throws on a duplicate key, and that becomes a return of 1.
            m_oDb.insertOrThrow(TABLE, null, values(oTransaction));
            return 0;
        } catch (Exception e) {
            return fail(e);
        }
    }

    public int Update(Transaction oTransaction) {
        try {
            // A key that matches no row changes nothing and still returns 0. Delete behaves the
            // same way.
            m_oDb.update(TABLE, values(oTransaction), "TKey = ?", new String[]{oTransaction.getKey()});
            return 0;
        } catch (Exception e) {
            return fail(e);
        }
    }

    public int Delete(Transaction oTransaction) {
        try {
            m_oDb.delete(TABLE, "TKey = ?", new String[]{oTransaction.getKey()});
            return 0;
        } catch (Exception e) {
            return fail(e);
        }
    }

    public int Truncate() {
        try {
            // A null where clause deletes every row; the table itself remains.
            m_oDb.delete(TABLE, null, null);
            return 0;
        } catch (Exception e) {
            return fail(e);
        }
    }
}
