/*
 * Holds the header tags of one game in a lazily created map, plus a final result, a game index and
 * a move count that sit outside the map. The named setters and getters all go through setTag and
 * getTag, and getTag returns an empty string for any absent key. toJson and the JSONObject
 * constructor mirror each other over the same ten tags plus FinalResult, while the game index and
 * move count are left out of the JSON form. Dates are stored as text in the yyyy.MM.dd pattern and
 * parsed back on demand.
 */
package app.pgn;

import android.annotation.SuppressLint;
import android.content.Context;

import app.chess.StringIds;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo {

    /**
     * Sort choices for a game list, each paired with a string resource id for its label.
     */
    public enum SortOrder {

        EVENT_ASC(StringIds.SORT_EVENT_ASC),
        EVENT_DESC(StringIds.SORT_EVENT_DESC),
        SITE_ASC(StringIds.SORT_SITE_ASC),
        SITE_DESC(StringIds.SORT_SITE_DESC),
        DATE_ASC(StringIds.SORT_DATE_ASC),
        DATE_DESC(StringIds.SORT_DATE_DESC),
        WHITE_PLAYER_ASC(StringIds.SORT_WHITE_PLAYER_ASC),
        WHITE_PLAYER_DESC(StringIds.SORT_WHITE_PLAYER_DESC),
        BLACK_PLAYER_ASC(StringIds.SORT_BLACK_PLAYER_ASC),
        BLACK_PLAYER_DESC(StringIds.SORT_BLACK_PLAYER_DESC),
        ELO_ASC(StringIds.SORT_ELO_ASC),
        ELO_DESC(StringIds.SORT_ELO_DESC);

        private final int labelRes;

        SortOrder(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * Matches the exact constant name, so case matters; an unknown or null name returns null.
         */
        public static SortOrder fromName(String name) {
            for (SortOrder type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }

            return null;
        }

        /**
         * Resolves the stored resource id through the given Context.
         */
        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    /**
     * Shared by getDate and setDate, so a date stored by setDate is text that getDate can parse
     * back: a four-digit year, month and day separated by dots.
     */
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Created on the first write by getTags; getTag treats a null map as holding no tags.
     */
    private Map<String, String> tags;
    /**
     * Kept apart from the Result tag; PgnWriter writes it after the move text, while Result goes
     * into the header.
     */
    private String finalResult;
    /**
     * Like moveCount, this is set only by callers and is not part of the JSON form.
     */
    private int gameIndex;
    private int moveCount;

    public GameInfo() {}

    /**
     * Because the map is created lazily, a GameInfo that has never been given a tag holds no map
     * at all.
     */
    private Map<String, String> getTags() {
        if (tags == null) {
            tags = new HashMap<>();
        }
        return tags;
    }

    public void setMoveCount(int moveCount) {
        this.moveCount = moveCount;
    }

    public void setTag(String key, String value) {
        Map<String, String> tmp = getTags();
        // Every branch stores the value under the key it was given, so the switch acts like a
        // single put; a null key throws NullPointerException from the switch on strings.
        switch (key) {
            case "FEN": tmp.put("FEN", value); break;
            case "BlackElo": tmp.put("BlackElo", value); break;
            case "Black": tmp.put("Black", value); break;
            case "WhiteElo": tmp.put("WhiteElo", value); break;
            case "White": tmp.put("White", value); break;
            case "Event": tmp.put("Event", value); break;
            case "Site": tmp.put("Site", value); break;
            case "Date": tmp.put("Date", value); break;
            case "Round": tmp.put("Round", value); break;
            case "Result": tmp.put("Result", value); break;
            default: {
                tmp.put(key, value);
            }
        }
    }

    public void setWhite(String white) {
        setTag("White", white);
    }

    public String getBlack() {
        return getTag("Black");
    }

    public String getBlackElo() {
        return getTag("BlackElo");
    }

    /**
     * An absent tag is read as an empty string, which fails to parse, so the result is null both
     * for a missing date and for text that does not match the pattern.
     */
    public Date getDate() {
        try {
            return dateFormat.parse(getTag("Date"));
        } catch (ParseException e) {
            return null;
        }
    }

    public int getGameIndex() {
        return gameIndex;
    }

    public String getEvent() {
        return getTag("Event");
    }

    public String getFen() {
        return getTag("FEN");
    }

    public String getFinalResult() {
        return finalResult;
    }

    /**
     * Absent tags are written as empty strings; the JSONObject constructor below reads these same
     * keys back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject tags = new JSONObject();
        tags.put("Event", getTag("Event"));
        tags.put("Site", getTag("Site"));
        tags.put("Date", getTag("Date"));
        tags.put("Round", getTag("Round"));
        tags.put("White", getTag("White"));
        tags.put("Black", getTag("Black"));
        tags.put("Result", getTag("Result"));
        tags.put("WhiteElo", getTag("WhiteElo"));
        tags.put("BlackElo", getTag("BlackElo"));
        tags.put("FEN", getTag("FEN"));
        tags.put("FinalResult", finalResult);

        return tags;
    }

    public String getDateString() {
        return getTag("Date");
    }

    public String getResult() {
        return getTag("Result");
    }

    public String getRound() {
        return getTag("Round");
    }

    public String getSite() {
        return getTag("Site");
    }

    public int getMoveCount() {
        return moveCount;
    }

    /**
     * Returns the stored value, or an empty string when the map was never created or lacks the
     * key.
     */
    public String getTag(String key) {
        if (tags != null && tags.containsKey(key)) {
            return tags.get(key);
        } else {
            return "";
        }
    }

    public String getWhite() {
        return getTag("White");
    }

    public String getWhiteElo() {
        return getTag("WhiteElo");
    }

    public void setBlack(String black) {
        setTag("Black", black);
    }

    public void setDate(Date date) {
        setTag("Date", dateFormat.format(date));
    }

    public void setGameIndex(int gameIndex) {
        this.gameIndex = gameIndex;
    }

    public void setEvent(String event) {
        setTag("Event", event);
    }

    public void setFen(String fen) {
        setTag("FEN", fen);
    }

    public void setFinalResult(String finalResult) {
        this.finalResult = finalResult;
    }

    public void setResult(String result) {
        setTag("Result", result);
    }

    public void setRound(String round) {
        setTag("Round", round);
    }

    public void setSite(String site) {
        setTag("Site", site);
    }

    /**
     * getString throws JSONException for any missing key, so the input must carry all eleven keys
     * that toJson writes; gameIndex and moveCount stay at zero.
     */
    public GameInfo(JSONObject tags) throws JSONException {
        setTag("Event", tags.getString("Event"));
        setTag("Site", tags.getString("Site"));
        setTag("Date", tags.getString("Date"));
        setTag("Round", tags.getString("Round"));
        setTag("White", tags.getString("White"));
        setTag("Black", tags.getString("Black"));
        setTag("Result", tags.getString("Result"));
        setTag("WhiteElo", tags.getString("WhiteElo"));
        setTag("BlackElo", tags.getString("BlackElo"));
        setTag("FEN", tags.getString("FEN"));
        this.finalResult = tags.getString("FinalResult");
    }
}
