/*
 * Holds the fixed values for KPOS device frames: the two-byte frame starts, field sizes, a wait
 * value, item limits and the 16-bit command codes. The codes are grouped by high byte, and private
 * base values with a zero low byte name the main groups. KPOSCommand copies HEADER_REQ_BYTES and
 * RESERVED_4BYTES into each request and places the command code at HEADER_LENGTH,
 * COMMAND_CODE_LENGTH bytes long.
 */
package pelvatia.kdc.sdk;

/**
 * Only the nested KPOS class carries values; the outer class just groups them.
 */
class KPOSConstantsPrivate
{
    /**
     * Private, so the holder cannot be instantiated.
     */
    private KPOSConstantsPrivate()
    {
    }

    /**
     * The class and its enclosing holder are both package-private, so these values are visible
     * only within this package.
     */
    static class KPOS
    {
        /**
         * Every frame starts with HEADER_STX. The second byte gives the frame kind, and
         * KPOSCommand writes the request value.
         */
        static final byte HEADER_STX                 = 0x02;
        static final byte HEADER_EVT                 = 0x45;
        static final byte HEADER_REQ                 = 0x51;
        static final byte HEADER_RES                 = 0x53;

        /**
         * Each pair forms the first two bytes of a frame; KPOSCommand copies HEADER_REQ_BYTES to
         * offsets 0-1.
         */
        static final byte[] HEADER_REQ_BYTES         = new byte[] { HEADER_STX, HEADER_REQ };
        static final byte[] HEADER_RES_BYTES         = new byte[] { HEADER_STX, HEADER_RES };
        static final byte[] HEADER_EVT_BYTES         = new byte[] { HEADER_STX, HEADER_EVT };

        /**
         * Eight bytes: 2 start bytes, 2 length bytes and RESERVED_4BYTES. The command code
         * therefore begins at offset 8 and any parameter at offset 10.
         */
        static final int HEADER_LENGTH               = 8;
        /**
         * With HEADER_LENGTH and CRC_LENGTH this gives 8 + 2 + 2 = 12, the size of a request with
         * no parameter.
         */
        static final int COMMAND_CODE_LENGTH         = 2;
        static final int RESULT_CODE_LENGTH          = 2;
        static final int CRC_LENGTH                  = 2;

        static final int MESSAGE_LENGTH              = 13;
        static final int MAX_ITEM_COUNT              = 8;

        /**
         * Written at offsets 4-7 of every request. The array is shared, so changing its contents
         * changes every later frame.
         */
        static final byte[] RESERVED_4BYTES          = new byte[] { 0x00, 0x00, 0x00, 0x00 };

        /**
         * Evaluates to 10000.
         */
        static final int MAX_WAIT_TIME_A_COMMAND_POS = 10 * 1000;


        /**
         * A 24-byte prefix kept as raw bytes. Unlike the other arrays this field is not final, so
         * the reference itself can be replaced at run time.
         */
        static byte[] SEQUENCE_HEADER                = new byte[] {
            0x30, (byte)  0x82, 0x01, 0x22,
            0x30,      0x0D, 0x06, 0x09, 0x2A, (byte)  0x86, 0x48, (byte)  0x86, (byte)  0xF7, 0x0D, 0x01, 0x01,
            0x01,      0x05, 0x00, 0x03, (byte)  0x82, 0x01, 0x0F, 0x00
        };

        /**
         * The codes 0x4101-0x410F share high byte 0x41. CMD_READ_DATA is listed first, although
         * its value 0x4105 falls between CMD_ENTER_VALUE and CMD_CANCEL_READ_DATA.
         */
        static final short CMD_READ_DATA                               =       (short) 0x4105;
        static final short CMD_DISPLAY_TITLE                           =       (short) 0x4101;
        static final short CMD_CLEAR_DISPLAY                           =       (short) 0x4102;
        static final short CMD_SELECT_ITEM                             =       (short) 0x4103;
        static final short CMD_ENTER_VALUE                             =       (short) 0x4104;
        static final short CMD_CANCEL_READ_DATA                        =       (short) 0x4106;
        static final short CMD_CONFIRM_AMOUNT                          =       (short) 0x4107;
        static final short CMD_ENTER_TIP_AMOUNT                        =       (short) 0x4108;
        static final short CMD_CONFIRM_TOTAL_AMOUNT                    =       (short) 0x4109;
        static final short CMD_FIND_MY_KDC                             =       (short) 0x410A;
        static final short CMD_SCAN_BARCODE                            =       (short) 0x410B;
        static final short CMD_SET_DISPLAY                             =       (short) 0x410C;
        static final short CMD_ENABLE_KEYPAD                           =       (short) 0x410D;
        static final short CMD_ENABLE_KEYPAD_EVENT_ONLY                =       (short) 0x410E;
        static final short CMD_DISABLE_KEYPAD                          =       (short) 0x410F;


        /**
         * Each public code below shares its high byte with one of these bases; for example,
         * CMD_ENABLE_MSR 0x4601 sits under 0x4600. Codes with high byte 0x44 or 0x45 have no base
         * here.
         */
        private static final short CMD_BASE_PROCESSING                 =       (short) 0x4100;
        private static final short CMD_BASE_SSG_KEY_INJECT             =       (short) 0x4200;
        private static final short CMD_BASE_REMOTE_KEY_LOAD            =       (short) 0x4700;
        private static final short CMD_BASE_NICE_KEY_INJECTION         =       (short) 0x4800;
        private static final short CMD_BASE_CONFIGURATION              =       (short) 0x4600;
        private static final short CMD_BASE_PAYMENT                    =       (short) 0x5000;
        private static final short CMD_BASE_PAYMENT_APP_GEN            =       (short) 0x5200;


        /**
         * High byte 0x44, which has no base constant above.
         */
        static final short CMD_DOWNLOAD_START                          =       (short) 0x4401;
        static final short CMD_DOWNLOAD_DATA                           =       (short) 0x4402;


        /**
         * Each enable code is odd and its disable code is the next even value, from 0x4601/0x4602
         * through 0x4607/0x4608.
         */
        static final short CMD_ENABLE_MSR                              =       (short) 0x4601;
        static final short CMD_DISABLE_MSR                             =       (short) 0x4602;
        static final short CMD_ENABLE_NFC                              =       (short) 0x4603;
        static final short CMD_DISABLE_NFC                             =       (short) 0x4604;
        static final short CMD_ENABLE_CARD_READER                      =       (short) 0x4605;
        static final short CMD_DISABLE_CARD_READER                     =       (short) 0x4606;
        static final short CMD_ENABLE_BATTERY_ALARM                    =       (short) 0x4607;
        static final short CMD_DISABLE_BATTERY_ALARM                   =       (short) 0x4608;

        /**
         * Get/set pairs follow no single order. Here set is 0x4621 and get is 0x4622, while
         * CMD_GET_MESSAGE_FORMAT 0x4631 comes below CMD_SET_MESSAGE_FORMAT 0x4632, so check each
         * value rather than assume a pattern.
         */
        static final short CMD_GET_BEEP_SOUND                          =       (short) 0x4622;
        static final short CMD_SET_BEEP_SOUND                          =       (short) 0x4621;

        /**
         * The 0x46xx codes are not declared in numeric order; 0x4620 sits just below the beep
         * pair.
         */
        static final short CMD_GET_DEVICE_STATUS                       =       (short) 0x4620;
        static final short CMD_GET_DATE_TIME                           =       (short) 0x462E;
        static final short CMD_SET_DATE_TIME                           =       (short) 0x462D;
        static final short CMD_GET_KCVS                                =       (short) 0x462F;
        static final short CMD_GET_KCVS_KICC                           =       (short) 0x4630;

        static final short CMD_GET_MESSAGE_FORMAT                      =       (short) 0x4631;
        static final short CMD_SET_MESSAGE_FORMAT                      =       (short) 0x4632;
        static final short CMD_GET_SECURITY_LEVEL                      =       (short) 0x4633;
        static final short CMD_SET_SECURITY_LEVEL                      =       (short) 0x4634;


        /**
         * 0x4636 follows CMD_RUN_FACTORY_COMP at 0x4635, which is declared further down.
         */
        static final short CMD_GET_SYSTEM_INFO                         =       (short) 0x4636;


        /**
         * The option pairs 0x4625/0x4626 and 0x4629/0x462A keep set on the lower value.
         */
        static final short CMD_SET_MSCARD_OPTIONS                      =       (short) 0x4625;

        static final short CMD_GET_MSCARD_OPTIONS                      =       (short) 0x4626;
        static final short CMD_SET_MENU_ENTRY_USING_KEYPAD             =       (short) 0x4628;
        static final short CMD_GET_HW_MODEL_NUMBER                     =       (short) 0x462B;
        static final short CMD_SET_ENCRYPT_SEED_DATA                   =       (short) 0x462C;
        static final short CMD_SET_EMV_CARD_OPTIONS                    =       (short) 0x4629;

        static final short CMD_GET_EMV_CARD_OPTIONS                    =       (short) 0x462A;

        static final short CMD_RUN_FACTORY_COMP                        =       (short) 0x4635;
        /**
         * High byte 0x45, shared with CMD_KTC_VERIFY_POS_TERMINAL 0x4504; no base constant covers
         * it.
         */
        static final short CMD_CHECK_KDC_INTEGRITY                     =       (short) 0x4503;

        /**
         * 0x4201-0x4205 fall under CMD_BASE_SSG_KEY_INJECT 0x4200.
         */
        static final short CMD_KICC_LOAD_PINBLOCK_ENCRYPTION_KEY       =       (short) 0x4201;
        static final short CMD_KICC_GET_SESSION_KEY_FOR_PUBLIC_KEY     =       (short) 0x4202;
        static final short CMD_KICC_LOAD_IPEK_PUBLICKEY                =       (short) 0x4203;
        static final short CMD_KICC_GET_SESSION_KEY_FOR_IPEK           =       (short) 0x4204;
        static final short CMD_KICC_LOAD_IPEK                          =       (short) 0x4205;

        static final short CMD_KTC_VERIFY_POS_TERMINAL                 =       (short) 0x4504;

        /**
         * Declared out of order: 0x4801, 0x4803, then 0x4802.
         */
        static final short CMD_LOAD_DIK_SERIAL_NUMBER                  =       (short) 0x4801;
        static final short CMD_LOAD_SAFE_CARD_KEY                      =       (short) 0x4803;
        static final short CMD_SYNC_SAFE_CARD_KEY                      =       (short) 0x4802;

        /**
         * 0x4701-0x4708 run without gaps under CMD_BASE_REMOTE_KEY_LOAD.
         */
        static final short CMD_BEGIN_RKL_MODE                          =       (short) 0x4701;
        static final short CMD_END_RKL_MODE                            =       (short) 0x4702;
        static final short CMD_GET_KDC_SN_SIGN                         =       (short) 0x4703;
        static final short CMD_GET_KDC_PK_SIGN                         =       (short) 0x4704;
        static final short CMD_LOAD_HSM_PK_SIGN                        =       (short) 0x4705;
        static final short CMD_GET_KDC_RANDOM_NUMBER                   =       (short) 0x4706;
        static final short CMD_LOAD_DUKPT_KEY_RSA                      =       (short) 0x4707;
        static final short CMD_LOAD_FIXED_KEY_RSA                      =       (short) 0x4708;

        /**
         * The 0x50xx values in use are 0x5003-0x5006, 0x5009-0x500B, 0x500D-0x500F and
         * 0x5011-0x5018, declared in mixed order. Before adding a code, search this whole list,
         * because Java compiles a duplicate value without complaint.
         */
        static final short CMD_READ_SSG_PAY                            =       (short) 0x5013;
        static final short CMD_READ_CARD_EMV_TRANSACTION_DATA          =       (short) 0x5017;
        static final short CMD_ENCRYPT_CARD_DATA                       =       (short) 0x5015;

        static final short CMD_SELECT_APP_INITIATE_EMV_TRANSACTION     =       (short) 0x5009;
        static final short CMD_READ_CARD                               =       (short) 0x5003;
        static final short CMD_CANCEL_ENTER_PIN                        =       (short) 0x5006;
        static final short CMD_ENTER_PIN                               =       (short) 0x5005;
        static final short CMD_CANCEL_READ_CARD                        =       (short) 0x5004;
        static final short CMD_CANCEL_ANY_TASK                         =       (short) 0x5016;
        static final short CMD_READ_EMV_CL_CARD                        =       (short) 0x500B;
        static final short CMD_INITIATE_EMV_TRANSACTION                =       (short) 0x500F;
        static final short CMD_SELECT_EMV_APPLICATION                  =       (short) 0x500E;
        static final short CMD_STOP_EMV_CL_TRANSACTION                 =       (short) 0x500D;
        static final short CMD_REPLY_EMV_TRANSACTION                   =       (short) 0x500A;
        static final short CMD_SELECT_APP_INITIATE_EMV_TRANSACTION_SSG =       (short) 0x5014;
        static final short CMD_ENTER_PIN_ENCODED_PAN                   =       (short) 0x5018;
        static final short CMD_READ_IC_CASH                            =       (short) 0x5011;
        static final short CMD_SELECT_IC_CASH_ACCOUNT                  =       (short) 0x5012;


        /**
         * 0x5201-0x5206 share the high byte 0x52 of CMD_BASE_PAYMENT_APP_GEN, and 0x5201 is
         * declared last.
         */
        static final short CMD_DISPLAY_MSG                             =       (short) 0x5202;
        static final short CMD_DISPLAY_MSG_ID_READ_KEYPAD              =       (short) 0x5203;
        static final short CMD_DISPLAY_MSG_READ_KEYPAD                 =       (short) 0x5204;
        static final short CMD_DISPLAY_MSG_SELECT_ITEM                 =       (short) 0x5205;

        static final short CMD_CLEAR_DISPLAY_CANCEL_KEYPAD             =       (short) 0x5206;
        static final short CMD_GET_SUPPORTED_LOCALES                   =       (short) 0x5201;

    }
}
