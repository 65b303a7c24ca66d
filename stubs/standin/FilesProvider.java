package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Stand-in for the phone's documents provider behind the open and create document pickers: it
 * gives content URIs for files of this machine, with their display name and type, readable and
 * writable.
 */
public final class FilesProvider extends ContentProvider {
  public static final String AUTHORITY = "standin.files";

  public static Uri uri(File file) {
    return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getAbsolutePath()).build();
  }

  private static File file(Uri uri) { return new File(uri.getLastPathSegment()); }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    // Projection, selection and order are ignored: each query gives one row of name and size,
    // where Android's documents providers answer with the requested columns.
    MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
    return cursor;
  }

  @Override public String getType(Uri uri) {
    String type = URLConnection.guessContentTypeFromName(file(uri).getName());
    return type == null ? "application/octet-stream" : type;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  /**
   * Insert gives null here, where DocumentsProvider throws instead.
   */
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int delete(Uri uri, String selection, String[] arguments) { return file(uri).delete() ? 1 : 0; }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
