/*
 * String keys the app shares: two list-item usernames and a voice-call message attribute.
 */
package applib.model;

public class Constant {

    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";

    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";

    public static final String GROUP_USERNAME = "item_groups";


}
