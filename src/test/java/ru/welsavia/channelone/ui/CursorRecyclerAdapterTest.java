/*
 * Checks CursorRecyclerAdapter against an in-memory MatrixCursor that has one "title" column. The
 * test subclass records the first column of each row it binds into a shared list, so the tests can
 * assert both the order of binding and how positions map to rows. The second test shows that
 * swapCursor and changeCursor differ in what happens to the cursor being replaced.
 */
package ru.welsavia.channelone.ui;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CursorRecyclerAdapterTest {

    /**
     * Titles in the order onBindViewHolderCursor received them. JUnit builds a fresh test instance
     * per test, so the list starts empty each time.
     */
    private final List<String> mBound = new ArrayList<>();

    /**
     * The adapter is built with a null cursor, so every test starts with no data at all.
     */
    private final CursorRecyclerAdapter<RecyclerView.ViewHolder> mAdapter = new CursorRecyclerAdapter<RecyclerView.ViewHolder>(null) {
        @Override
        public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
            mBound.add(cursor.getString(0));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Robolectric's application context is enough to build a plain View for the holder.
            // The parent argument is unused here, which is why the tests pass null.
            return new RecyclerView.ViewHolder(new View(RuntimeEnvironment.getApplication())) {
            };
        }
    };

    private static Cursor cursorOf(String... rows) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"title"});
        for (String row : rows) {
            cursor.addRow(new Object[]{row});
        }
        return cursor;
    }

    @Test
    public void bindsTheRowAtThePositionAndIsEmptyWithoutACursor() {
        assertEquals(0, mAdapter.getItemCount());
        // With no cursor, getItem(0) returns null instead of failing.
        assertNull(mAdapter.getItem(0));

        mAdapter.swapCursor(cursorOf("a", "b", "c"));
        mAdapter.onBindViewHolder(mAdapter.onCreateViewHolder(null, 0), 2);
        // Binding position 2 and then position 0 records "[c, a]". This shows the cursor is moved
        // to the bound position before onBindViewHolderCursor reads column 0.
        mAdapter.onBindViewHolder(mAdapter.onCreateViewHolder(null, 0), 0);

        assertEquals(3, mAdapter.getItemCount());
        assertEquals("[c, a]", mBound.toString());
        // Three rows occupy positions 0 to 2, so position 3 is past the end and getItem returns
        // null.
        assertNull(mAdapter.getItem(3));
    }

    @Test
    public void swapKeepsTheOldCursorOpenAndChangeClosesIt() {
        Cursor first = cursorOf("a");
        Cursor second = cursorOf("b", "c");
        mAdapter.swapCursor(first);

        // swapCursor returns the cursor it replaced and leaves it open. Closing that cursor is
        // left to the caller.
        assertSame(first, mAdapter.swapCursor(second));
        assertFalse(first.isClosed());
        assertSame(second, mAdapter.getCursor());

        // changeCursor closes the cursor it replaces. The count of 1 comes from first's single
        // row, so first is still usable after being swapped out.
        mAdapter.changeCursor(first);
        assertTrue(second.isClosed());
        assertEquals(1, mAdapter.getItemCount());
    }
}
