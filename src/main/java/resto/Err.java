package resto;

/**
 * Коды ошибок сервера, которые передаются в исключениях для разбора ошибки по коду.
 */
public enum Err {
    /**
     * Constant names become error code strings through name(); renaming one changes the code that
     * is passed on.
     */
    CONNECT_ASSIGNATION,
    CONNECT_EGAIS_PROXY,
    CONNECT_SERVER_RPC,
    FATAL_LICENSE,
    FATAL_LOCALE,
    FATAL_MEMORY,
    RMS_36365_1,
    RMS_36365_2,
    RMS_38584_1,
    RMS_40864_1,
    RMS_40864_2,
    RMS_40864_3,
    RMS_40864_4,
    RMS_40864_5,
    RMS_40864_6,
    RMS_40864_8,
    RMS_40864_9,
    RMS_42393_1,
    RMS_52419_1,
    RMS_54628
}
