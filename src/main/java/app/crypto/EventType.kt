package app.crypto

/**
 * The kinds of analytics event; the name of each is the event name sent.
 */
enum class EventType : CommandType.KeyEvent {
    /**
     * The constant's name is sent as it stands, so renaming one changes the event name.
     */
    INT,
    KEY_ACCESS,
    MINUS_ONE,
    SESSION,
    ERROR,
    ERROR_WITH_DETAIL,
    STRING_LIST,
    Resp__StringList,
    DEFAULT,
    SINGLE_TIMING,
    PAIR_TIMING,
    DATA_STORAGE,
    SESSION_EVENT;

    override val eventName: String
        get() = name
}
