/*
 * Carries one received event as a type string plus a map of named Data parameters, both fixed at
 * construction. The nested EventType class holds the known type strings, such as "page_change" or
 * "touch", that an event's type can be compared against.
 */
package jp.co.ralmerix.jointapps.lib.event;

import java.util.Map;

import jp.co.ralmerix.jointapps.lib.data.Data;

/**
 * 受け取ったEventを表すクラス.
 */
public class Event {

    /** イベントタイプ. */
    private String eventType = null;

    /** イベントパラメータ. */
    private Map<String, Data> params = null;

    /** Event type定数. */
    public static class EventType {
        /** ページ遷移イベント. */
        public static String EVENT_PAGE_CHANGE = "page_change";
        /** データ変更イベント. */
        public static String EVENT_DATA_CHANGE = "data_change";
        /** 画面入力変更イベント. */
        public static String EVENT_INPUT_CHANGE = "input_change";
        /** トリガーイベント. */
        public static String EVENT_TRIGGER = "trigger";
        /** タッチイベント. */
        public static String EVENT_TOUCH = "touch";
        /** インテント送信. */
        public static String EVENT_SEND_INTENT = "send_intent";
    }

    /**
     * コンストラクタ.
     *
     * @param eventType イベントタイプ
     * @param params イベントパラメータ
     */
    public Event(String eventType, Map<String, Data> params) {
        // Both values are stored as given, with no null check and no copy, so a null type or map
        // is kept and handed back later as null.
        this.eventType = eventType;
        this.params = params;
    }

    /**
     * イベントタイプを取得します.
     *
     * @return 現在のイベントタイプ
     */
    public String getEventType() {
        return this.eventType;
    }

    /**
     * イベントパラメータを取得します.
     *
     * @return 現在のイベントパラメータ
     */
    public Map<String, Data> getParams() {
        // Returns the very map passed to the constructor, so changes made through it by a caller
        // show up in this event as well.
        return this.params;
    }
}
