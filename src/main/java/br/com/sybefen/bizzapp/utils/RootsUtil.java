/*
 * Holds a logging tag and a set of relative endpoint path strings as public static constants, with
 * no behaviour of its own, for callers to read directly.
 */
package br.com.sybefen.bizzapp.utils;

public class RootsUtil {

    /**
     * Class.toString() prefixes the name with "class ", so this tag reads "class
     * br.com.sybefen.bizzapp.utils.RootsUtil" rather than the simple class name.
     */
    public static final String TAG = RootsUtil.class.toString();

    //Paths
    public static final String USER_INSERT = "auth/public/insert-user";
    public static final String USER_AUTH = "auth/public/auth-user";
    public static final String USER_GET = "auth/find-by-id";
    public static final String USER_UPDATE = "auth/update-user";
    public static final String CLEAR_USER = "auth/public/clear-user";
    public static final String CATEGORIES_GET = "category/public/list";

    public static final String SUBCATEGORIES_GET = "subcategory/find";

    public static final String PROFFESIONALS_FIND = "professional/find";
    public static final String PROFESSIONAL_SCHEDULE = "schedule/professional";

    public static final String SOLICITATION_GET_BY_ID = "solicitation/find-by-id";

    /**
     * The active and inactive solicitation lists, like the two evaluation lists below, include a
     * v2 segment in the literal, while the by-id lookup does not.
     */
    public static final String SOLICITATION_ACTIVE = "solicitation/v2/find-solicitations-active";

    public static final String SOLICITATION_INACTIVE = "solicitation/v2/find-solicitations-inactive";

    public static final String SAVE_EVALUATION = "evaluation/save";
    public static final String SERIAL_SEQ_SOLICITATION = "solicitation/find-serial-sequence-solicitation";
    public static final String SAVE_SOLICITATION = "solicitation/save-solicitation";
    public static final String SOLICITATION_CHANGE_STATUS = "solicitation/change-status";
    public static final String FIND_EVALUATIONS_TO_DO = "evaluation/v2/find-evaluations-to-do";
    public static final String FIND_EVALUATIONS_DONE = "evaluation/v2/find-evaluations-done";

    public static final String PROFFESIONAL_GET_BY_ID = "professional/find-by-id";

    public static final String IOS_CHAT_NOTIF = "chat-notif-ios/send-chat-notif";
}
