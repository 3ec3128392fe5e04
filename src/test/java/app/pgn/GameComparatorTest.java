/*
 * Sorts game summaries with `GameComparator` under two orders, by white player descending and by
 * rating descending. It also checks the rating order's display label. The `game` helper sets the
 * white name and both rating tags, including values that are not numbers.
 */
package app.pgn;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameComparatorTest {

    /**
     * Ratings are passed as raw tag text, so `"?"` and `""` test how non-numeric values are
     * ranked.
     */
    private static GameInfo game(String white, String whiteElo, String blackElo) {
        GameInfo info = new GameInfo();
        info.setWhite(white);
        info.setTag("WhiteElo", whiteElo);
        info.setTag("BlackElo", blackElo);
        return info;
    }

    private static List<String> whites(List<GameInfo> games) {
        List<String> names = new ArrayList<>();
        for (GameInfo info : games) {
            names.add(info.getWhite());
        }
        return names;
    }

    @Test
    public void librarySortsByChosenOrder() {
        List<GameInfo> games = new ArrayList<>(Arrays.asList(game("Bo", "2100", "?"), game("Al", "1900", "2250"), game("Cy", "", "")));

        Collections.sort(games, new GameComparator(GameInfo.SortOrder.WHITE_PLAYER_DESC));
        // Names in reverse alphabetical order: Cy, Bo, Al.
        assertEquals(Arrays.asList("Cy", "Bo", "Al"), whites(games));

        // the higher rating of the two counts; a missing one counts as 0
        Collections.sort(games, new GameComparator(GameInfo.SortOrder.ELO_DESC));
        // Al's best is 2250, Bo's 2100 (with `"?"` taken as 0), and Cy has 0, so the order is Al,
        // Bo, Cy.
        assertEquals(Arrays.asList("Al", "Bo", "Cy"), whites(games));

        // The label is read from the application's resources, so it needs a real context.
        assertEquals("Rating (highest first)", GameInfo.SortOrder.ELO_DESC.getLabel(RuntimeEnvironment.getApplication()));
    }
}
