/*
 * Supplies search suggestions that combine the recent queries kept by
 * SearchRecentSuggestionsProvider with offers from the local database that match the typed text.
 * Recent queries are copied row by row into a MatrixCursor, and those longer than 30 characters
 * get the logo as their icon. When the text has at least 3 characters, each matching offer is
 * added as an extra row carrying the logo and its offer name. The two cursors are then merged,
 * with recent queries first.
 */
package ua.com.quasano.yoo.pager;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.List;

import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.utilities.DBHelper;

public class MySearchRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
    /**
     * The authority is the class's fully qualified name, which must match the provider authority
     * declared for the app.
     */
    public final static String AUTHORITY = MySearchRecentSuggestionsProvider.class.getName();
    /**
     * Query mode stores only the query text of each recent search, with no second display line.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySearchRecentSuggestionsProvider() {
        // This must run in the constructor, so the superclass knows its authority and mode before
        // any query arrives.
        setupSuggestions(AUTHORITY, MODE);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // Relies on the search framework passing the typed text as the first selection argument.
        final String query = selectionArgs[0];
        final List<ActionsModel> actions = new DBHelper(getContext()).searchActions(query);
        final Cursor origRecentCursor;
        AbstractCursor resultCursor;

        // With exactly one matching offer, the recent-query cursor is wrapped so that reading the
        // icon column as a string yields the logo's resource id as text.
        if (actions.size() == 1){
            class Wrapper extends CursorWrapper{
                Wrapper(Cursor c){
                    super(c);
                }

                @Override
                public String getString(int columnIndex) {
                    // -1 means no column was requested, so the icon check is skipped and the call
                    // falls through to the wrapped cursor.
                    if (columnIndex != -1) {
                        if (columnIndex == getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)){
                            return Integer.toString(R.drawable.logo);
                        }
                    }
                    return super.getString(columnIndex);
                }
            }
            origRecentCursor = new Wrapper(super.query(uri, projection, selection, selectionArgs, sortOrder));
        }
        else {
            origRecentCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }


        // Each index is -1 when the column is absent, and each copy below checks for that; _id is
        // expected to be present.
        int formatIdx = origRecentCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
        int col1Idx = origRecentCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        int col2Idx = origRecentCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int col3Idx = origRecentCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        int idIdx = origRecentCursor.getColumnIndex("_id");
        int colCount = origRecentCursor.getColumnCount();

        // The copy keeps the original column names, so rows from both cursors line up when merged.
        MatrixCursor dbCursor = new MatrixCursor(origRecentCursor.getColumnNames());
        resultCursor = dbCursor;

        if (origRecentCursor.moveToFirst()){
            do {
                // Recent queries longer than 30 characters show the logo in place of their stored
                // icon; shorter ones keep the stored icon value.
                if (origRecentCursor.getString(col3Idx).length()>30){
                    Object[] row = new Object[colCount];

                    if (formatIdx >= 0){
                        // Every row gets format 0.
                        row[formatIdx] = 0;
                    }

                    if (col1Idx >= 0){
                        row[col1Idx] = R.drawable.logo;
                    }

                    if (col2Idx >= 0){
                        row[col2Idx] = origRecentCursor.getString(col2Idx);
                    }

                    if (col3Idx >= 0){
                        row[col3Idx] = origRecentCursor.getString(col3Idx);
                    }

                    // Recent rows keep their stored _id.
                    row[idIdx] = origRecentCursor.getInt(idIdx);

                    dbCursor.addRow(row);
                }
                else{
                    Object[] row = new Object[colCount];

                    if (formatIdx >= 0){
                        row[formatIdx] = 0;
                    }

                    if (col1Idx >= 0){
                        row[col1Idx] = origRecentCursor.getString(col1Idx);
                    }

                    if (col2Idx >= 0){
                        row[col2Idx] = origRecentCursor.getString(col2Idx);
                    }

                    if (col3Idx >= 0){
                        row[col3Idx] = origRecentCursor.getString(col3Idx);
                    }

                    row[idIdx] = origRecentCursor.getInt(idIdx);

                    dbCursor.addRow(row);
                }

            } while (origRecentCursor.moveToNext());
        }

        // Offer rows take ids counting down from Integer.MAX_VALUE (MAX_VALUE, then MAX_VALUE-1,
        // and so on), which keeps them distinct from one another.
        int id = Integer.MAX_VALUE;

        // For shorter or null text, only recent searches are returned.
        if (query != null && query.length()>=3){

            MatrixCursor cursor = new MatrixCursor(origRecentCursor.getColumnNames());

            for (ActionsModel customSearchResult:actions){
                Object[] row = new Object[colCount];

                if (formatIdx >= 0) {
                    row[formatIdx] = 0;
                }

                if (col1Idx >= 0) {
                    row[col1Idx] = R.drawable.logo;
                }

                if (col2Idx >= 0) {
                    // The offer name fills both the display text and the query column, so picking
                    // this suggestion searches for that name.
                    row[col2Idx] = customSearchResult.getOfferName();
                }

                if (col3Idx >= 0) {
                    row[col3Idx] = customSearchResult.getOfferName();
                }

                row[idIdx] = id--;
                cursor.addRow(row);

            }
            // MergeCursor keeps the recent-query rows first, followed by the offer rows.
            resultCursor = new MergeCursor( new Cursor[] {resultCursor, cursor} );
        }
        // All needed values have already been copied into dbCursor, and the offer cursor was built
        // from column names read earlier, so the source cursor is closed before returning.
        origRecentCursor.close();
        return resultCursor;
    }
}
