/*
 * Checks the project list and a project's episodes screen under Robolectric. Tests navigate
 * through MainActivity or launch TeleprojectEpisodesActivity for project 5856, then wait for
 * RecyclerView row counts and toolbar menu state. Stored data is checked by counting
 * TeleprojectEpisodes rows. StubApi runs processors directly to store data or to simulate a
 * refresh. Rubric filtering, the one-time rubric help overlay, favourites surviving a reload and
 * episode search are each covered.
 */
package ru.welsavia.channelone.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.welsavia.channelone.AppTestBase;
import ru.welsavia.channelone.R;
import ru.welsavia.channelone.StubApi;
import ru.welsavia.channelone.api.processor.GetTeleprojectEpisodesProcessor;
import ru.welsavia.channelone.api.processor.GetTeleprojectsProcessor;
import ru.welsavia.channelone.storage.Prefs;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.ui.custom.ShowCaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProjectsTest extends AppTestBase {

    /**
     * Counts stored episode rows matching a raw SQL selection.
     */
    private int count(String selection) {
        Cursor cursor = mApp.getContentResolver().query(Contract.TeleprojectEpisodes.CONTENT_URI, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private TeleprojectEpisodesActivity openProject() {
        return launch(TeleprojectEpisodesActivity.class, TeleprojectEpisodesActivity.getStartIntent(5856, "Ночное шоу", mApp));
    }

    /**
     * The SearchView is the action view of the given toolbar menu item, found under the supplied
     * root view.
     */
    private static SearchView searchView(View root, int itemId) {
        return (SearchView) ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().findItem(itemId).getActionView();
    }

    /**
     * Counts ShowCaseView overlays among the direct children of the window's decor view. Overlays
     * nested deeper are not counted.
     */
    private static int showCaseViews(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            count += decor.getChildAt(i) instanceof ShowCaseView ? 1 : 0;
        }
        return count;
    }

    @Test
    public void projectsAreListedAndFilteredByName() {
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.nav_teleprojects).performClick();
        awaitRows(main, R.id.fr_recycler_view, 4);

        searchView(main.getWindow().getDecorView(), R.id.action_teleprojects_search).setQuery("кух", false);
        // The query "кух" leaves two rows. Position 1 holds the matching project.
        RecyclerView list = awaitRows(main, R.id.fr_recycler_view, 2);
        assertEquals("Кухня выходного дня", ((android.widget.TextView) list.findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.item_teleprj_title)).getText().toString());

        searchView(main.getWindow().getDecorView(), R.id.action_teleprojects_search).setQuery("", false);
        // Clearing the query brings back all four rows.
        awaitRows(main, R.id.fr_recycler_view, 4);
    }

    @Test
    public void theStarMarksAFavouriteThatARefreshKeeps() {
        final MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.nav_teleprojects).performClick();
        RecyclerView list = awaitRows(main, R.id.fr_recycler_view, 4);
        // Stars the project at position 2, then polls until its toggle shows as checked.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_teleprj_star).performClick();
        idleUntil("the favourite", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return isStarred(main, 2);
            }
        });

        // Runs the project load again. The star must survive it, and the neighbouring row at
        // position 1 must stay unstarred.
        StubApi.run(new GetTeleprojectsProcessor());

        assertTrue(isStarred(main, 2));
        assertFalse(isStarred(main, 1));
    }

    /**
     * The recycler is fetched anew on each call, so the check sees the holders bound after a
     * reload.
     */
    private static boolean isStarred(MainActivity main, int position) {
        RecyclerView list = recycler(main, R.id.fr_recycler_view);
        return ((ToggleButton) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_teleprj_star)).isChecked();
    }

    @Test
    public void aRubricNarrowsTheEpisodesAndLeavingResetsIt() throws Exception {
        TeleprojectEpisodesActivity project = openProject();
        awaitRows(project, R.id.fr_recycler_view, 21);
        final Menu menu = ((Toolbar) project.findViewById(R.id.toolbar)).getMenu();
        idleUntil("the rubrics", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menu.findItem(R.id.action_change_rubrics).isVisible();
            }
        });
        // The rubric submenu is only inspected once the item is visible, and it holds four
        // entries.
        assertEquals(4, menu.findItem(R.id.action_change_rubrics).getSubMenu().size());

        // Selects the submenu item with id 12, the same number the queries below use as
        // episode_rubric_id.
        menu.performIdentifierAction(12, 0);

        RecyclerView list = awaitRows(project, R.id.fr_recycler_view, 11);
        assertEquals("Музыка", ((Toolbar) project.findViewById(R.id.toolbar)).getSubtitle().toString());
        assertEquals(10, count("episode_flag_teleproject = 1 AND episode_rubric_id = 12"));
        // Both counts are 10, so the stored episodes flagged for the project are now only those of
        // this rubric.
        assertEquals(10, count("episode_flag_teleproject = 1"));

        // Leaving the project goes back to all its episodes.
        project.finish();
        closeActivities();
        // After leaving, the flagged episodes grow back to 20, so the polling waits for that
        // reload.
        idleUntil("all episodes again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count("episode_flag_teleproject = 1") == 20;
            }
        });
    }

    @Test
    public void theRubricsStayOfferedWhenTheScreenIsRecreated() {
        // Episodes, and with them the rubrics, are stored before launch so the screen finds them
        // at once.
        StubApi.run(new GetTeleprojectEpisodesProcessor(5856, null));
        ActivityController<TeleprojectEpisodesActivity> project = launchController(TeleprojectEpisodesActivity.class,
                TeleprojectEpisodesActivity.getStartIntent(5856, "Ночное шоу", mApp));
        awaitRows(project.get(), R.id.fr_recycler_view, 21);

        // Recreation must keep the rubric item visible with all four entries.
        project.recreate();
        settle();

        MenuItem rubrics = ((Toolbar) project.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_change_rubrics);
        assertTrue(rubrics.isVisible());
        assertEquals(4, rubrics.getSubMenu().size());
    }

    @Test
    public void theRubricHelpIsShownOnce() {
        assertTrue(Prefs.needShowRubricsHelp());
        // Stored rubrics: the opening load and the refresh's load both find them.
        StubApi.run(new GetTeleprojectEpisodesProcessor(5856, null));
        TeleprojectEpisodesActivity first = openProject();
        awaitRows(first, R.id.fr_recycler_view, 21);
        // Idles 1100 ms so that a delayed help overlay has time to appear. Exactly one must show,
        // and the preference is then cleared.
        idleFor(Duration.ofMillis(1100));
        assertEquals(1, showCaseViews(first));
        assertFalse(Prefs.needShowRubricsHelp());

        TeleprojectEpisodesActivity second = openProject();
        awaitRows(second, R.id.fr_recycler_view, 21);
        idleFor(Duration.ofMillis(1100));
        // The preference is now cleared, so a second opening shows no overlay.
        assertEquals(0, showCaseViews(second));
    }

    @Test
    public void searchFindsEpisodesAsOneTypesAndSaysWhenThereAreNone() {
        TeleprojectEpisodesActivity project = openProject();
        awaitRows(project, R.id.fr_recycler_view, 21);
        ((Toolbar) project.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_episodes_search, 0);
        idleFor(Duration.ofMillis(100));
        final Fragment search = project.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The search action puts SearchTeleprojectEpisodesFragment into android.R.id.content.
        assertTrue(search instanceof SearchTeleprojectEpisodesFragment);

        searchView(search.getView(), R.id.action_episodes_search).setQuery("живой", false);
        // The 600 ms idle after typing comes before waiting for results.
        idleFor(Duration.ofMillis(600));
        idleUntil("the results", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) search.getView().findViewById(R.id.fr_recycler_view)).getAdapter().getItemCount() == 11;
            }
        });

        searchView(search.getView(), R.id.action_episodes_search).setQuery("хоккей на траве", false);
        idleFor(Duration.ofMillis(600));
        idleUntil("no results", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A query with no matches shows empty_search_view.
                return search.getView().findViewById(R.id.empty_search_view).getVisibility() == View.VISIBLE;
            }
        });

        project.onBackPressed();
        idleFor(Duration.ofMillis(100));
        // Back removes the search fragment, leaving android.R.id.content with no fragment.
        assertTrue(project.getSupportFragmentManager().findFragmentById(android.R.id.content) == null);
    }
}
