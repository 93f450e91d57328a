/*
 * Local SQLite store, schema version 1, with four tables: received clips with their group and
 * date, sent clips with their group, students for card lookups, and video upload records keyed by
 * content hash. Callers reach it through getInstance. Every save replaces any row with the same
 * key, and the students are only replaced as a whole list inside one transaction. Each read runs a
 * query, builds one object from the first row or returns null, and closes the cursor through
 * try-with-resources.
 */
package evnedor.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import evnedor.android.core.StoredFile;
import evnedor.core.enums.GrupoTipo;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Received clips older than this (by their date) are removed by clearOldClips: 30 days.
	 */
	private static final long OLD_CLIP_AGE = 30L * 24 * 60 * 60 * 1000;

	/**
	 * Shared instance, read and replaced only under getInstance's lock.
	 */
	private static DatabaseHandler instance;

	/**
	 * Always the application context, so holding it doesn't keep an activity alive.
	 */
	private final Context context;

	private DatabaseHandler(Context context) {
		super(context, "evnedor.db", null, 1);
		this.context = context;
	}

	/**
	 * One instance per application context; a new application context gets a new instance.
	 */
	public static synchronized DatabaseHandler getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Compared by identity: a different application context replaces the instance.
		if ((instance == null) || (instance.context != app)) {
			instance = new DatabaseHandler(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY ids are supplied by the caller. data is compared with
		// currentTimeMillis, so it holds epoch milliseconds.
		db.execSQL("CREATE TABLE clip_recebido (id INTEGER PRIMARY KEY, grupo INTEGER, grupo_tipo INTEGER, data INTEGER)");
		db.execSQL("CREATE TABLE clip_enviado (id INTEGER PRIMARY KEY, grupo INTEGER)");
		db.execSQL("CREATE TABLE aluno (id INTEGER PRIMARY KEY, nome TEXT, carteirinha TEXT, foto INTEGER)");
		// Keyed by the file hash, so there is one record per content.
		db.execSQL("CREATE TABLE video_controller (hash TEXT PRIMARY KEY, storage INTEGER, gdoc_id TEXT, vimeo_private_id TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	public void clearOldClips() {
		// The cutoff is now minus 2,592,000,000 ms. A row whose data equals the cutoff is kept,
		// since the test is strictly less.
		getWritableDatabase().delete("clip_recebido", "data < ?", args(System.currentTimeMillis() - OLD_CLIP_AGE));
	}

	public void saveClipRecebido(long id, long grupo, int grupoTipo, long data) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("grupo", grupo);
		values.put("grupo_tipo", grupoTipo);
		values.put("data", data);
		// Saving the same id again overwrites its group, type and date.
		getWritableDatabase().insertWithOnConflict("clip_recebido", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public ClipRecebido getClipRecebido(long id) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT grupo, grupo_tipo FROM clip_recebido WHERE id = ?", args(id))) {
			// GrupoTipo.get maps the stored int back to the enum.
			return c.moveToFirst() ? new ClipRecebido(c.getLong(0), GrupoTipo.get(c.getInt(1))) : null;
		}
	}

	public void saveClipEnviado(long id, long grupo) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("grupo", grupo);
		getWritableDatabase().insertWithOnConflict("clip_enviado", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public ClipEnviado getClipEnviado(long id) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT grupo FROM clip_enviado WHERE id = ?", args(id))) {
			return c.moveToFirst() ? new ClipEnviado(c.getLong(0)) : null;
		}
	}

	public void insertVideoController(StoredFile file) {
		ContentValues values = new ContentValues();
		values.put("hash", file.getHash());
		values.put("storage", file.getStorage());
		values.put("gdoc_id", file.getGDocId());
		values.put("vimeo_private_id", file.getVimeoPrivateId());
		// A later upload with the same hash replaces the earlier record.
		getWritableDatabase().insertWithOnConflict("video_controller", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public StoredFile getVideoController(String hash) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT storage, gdoc_id, vimeo_private_id FROM video_controller WHERE hash = ?", new String[] { hash })) {
			// The hash passed in is reused for the result rather than read back from the row.
			return c.moveToFirst() ? new StoredFile(c.getLong(0), c.getString(1), hash, c.getString(2)) : null;
		}
	}

	/**
	 * The students' photo ids (those greater than 0).
	 */
	public List<Long> listFotosAlunos() {
		List<Long> fotos = new ArrayList<>();
		// Photo ids of 0 or below are left out of the list.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT foto FROM aluno WHERE foto > 0", null)) {
			while (c.moveToNext()) {
				fotos.add(c.getLong(0));
			}
		}
		return fotos;
	}

	/**
	 * Replaces the stored students with the given list.
	 */
	public void sincAlunos(List<Aluno> alunos) {
		SQLiteDatabase db = getWritableDatabase();
		// The delete and the inserts commit together. An exception skips setTransactionSuccessful,
		// so endTransaction rolls back and the old list stays.
		db.beginTransaction();
		try {
			db.delete("aluno", null, null);
			for (Aluno aluno : alunos) {
				ContentValues values = new ContentValues();
				values.put("id", aluno.getId());
				values.put("nome", aluno.getNome());
				values.put("carteirinha", aluno.getCarteirinha());
				values.put("foto", aluno.getFoto());
				// With REPLACE, a duplicate id in the list keeps the last entry.
				db.insertWithOnConflict("aluno", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns null when no student has that card number.
	 */
	public Aluno getAlunoByCarteirinha(String carteirinha) {
		// Exact match on the stored text. If several students share a card, the first row returned
		// wins.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT id, nome, carteirinha, foto FROM aluno WHERE carteirinha = ?", new String[] { carteirinha })) {
			return c.moveToFirst() ? new Aluno(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3)) : null;
		}
	}

	/**
	 * Wraps a long as the single String argument that rawQuery and delete bind.
	 */
	private static String[] args(long value) {
		return new String[] { String.valueOf(value) };
	}
}
