package br.com.sybefen.bizzapp.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.sybefen.bizzapp.chat.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite copy of the chat messages, per user and request.
 */
public class GenericDAO extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "bizzapp.db";
    private static final int DATABASE_VERSION = 1;

    private static GenericDAO instance;

    private GenericDAO(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized GenericDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GenericDAO(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The same message can arrive twice (live and paged), so it is kept once.
        db.execSQL("CREATE TABLE messages (chv_usuario TEXT NOT NULL, seq_solicitacao INTEGER NOT NULL, "
                + "created_at INTEGER NOT NULL, message TEXT, display_name TEXT, uid TEXT, device TEXT, type TEXT, "
                + "read INTEGER, UNIQUE (chv_usuario, seq_solicitacao, created_at, uid, message))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertMessageLocaDB(Messages message, String chvUsuario, Integer seqSolicitacao) {
        ContentValues values = new ContentValues();
        values.put("chv_usuario", chvUsuario);
        values.put("seq_solicitacao", seqSolicitacao);
        values.put("created_at", message.getCreatedAt());
        values.put("message", message.getMessage());
        values.put("display_name", message.getDisplayName());
        values.put("uid", message.getUid());
        values.put("device", message.getDevice());
        values.put("type", message.getType());
        values.put("read", message.isRead() ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Newest first: the newest limit messages, or with createdAt those at or before it.
     */
    public List<Messages> findMessagesLocalDB(String chvUsuario, int limit, Long createdAt, Integer seqSolicitacao) {
        String where = "chv_usuario = ? AND seq_solicitacao = ?";
        List<String> args = new ArrayList<>();
        args.add(chvUsuario);
        args.add(String.valueOf(seqSolicitacao));
        if (createdAt != null) {
            where += " AND created_at <= ?";
            args.add(String.valueOf(createdAt));
        }
        List<Messages> messages = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("messages",
                new String[]{"message", "display_name", "created_at", "uid", "device", "type", "read"},
                where, args.toArray(new String[0]), null, null, "created_at DESC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                Messages message = new Messages();
                message.setMessage(cursor.getString(0));
                message.setDisplayName(cursor.getString(1));
                message.setCreatedAt(cursor.getLong(2));
                message.setUid(cursor.getString(3));
                message.setDevice(cursor.getString(4));
                message.setType(cursor.getString(5));
                message.setRead(cursor.getInt(6) == 1);
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }
}
