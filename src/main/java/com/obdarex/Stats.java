package com.obdarex;

/**
 * The string values, not the constant names, identify each event or screen. Some differ from their
 * names; SCREEN_OBDAREX is "GetYou". Renaming a constant changes nothing outside this code, while
 * changing a value changes the string that consumers see. Names should not be used to infer
 * values.
 */
public class Stats 
{
	public static final String EVENT_REGISTER = "register";
	public static final String EVENT_NEW_LOGIN = "newLogin";
	public static final String EVENT_FB_INVITE = "FB_VIRAL";
	
	public static final String SCREEN_SPLASH = "Splash";
	public static final String SCREEN_LOGIN = "Login";
	public static final String SCREEN_QUESTIONS = "Questions";
	public static final String SCREEN_CONTACTS = "Contacts";
	public static final String SCREEN_CONTACTS_REQUESTS = "ContactsRequests";
	public static final String SCREEN_NOTIFICATIONS = "Notifications";
	public static final String SCREEN_PROFILE = "Profile";
	public static final String SCREEN_OBDAREX = "GetYou";
	public static final String SCREEN_BUBBLE_OBDAREX = "BubbleGetYouContacts";
	public static final String SCREEN_BUBBLE_PHONE = "BubblePhoneContacts";
	public static final String SCREEN_BLOCKED = "Blocked";
	public static final String SCREEN_ME = "Me";
	public static final String SCREEN_INBOX = "Inbox";
	public static final String SCREEN_ME_ALL = "MeAllFeedbacks";
	public static final String SCREEN_ME_PERSONAL = "MePersonalFeedbacks";
	public static final String SCREEN_SIGNUP = "SignUp";
	public static final String SCREEN_SIGNUP_NAME = "SignUpName";
	public static final String SCREEN_SIGNUP_BIRTHDAY = "SignUpBirthday";
	public static final String SCREEN_SIGNUP_HOMETOWN = "SignUpHometown";
	public static final String SCREEN_SIGNUP_RELATIONSHIP = "SignUpRelationship";
	public static final String SCREEN_SIGNUP_SINGER_BAND = "SignUpSingerBand";
	public static final String SCREEN_SIGNUP_PROFESSION = "SignUpProfession";
	public static final String SCREEN_SIGNUP_TV_MOVIE = "SignUpTvMovie";
	public static final String SCREEN_SIGNUP_TERMS = "SignUpApproveTermsAndStart";
	public static final String SCREEN_PICK_IMAGE = "PickImage";
	public static final String SCREEN_PRE_BUBBLE = "PreBubble";
	public static final String SCREEN_BUBBLING = "Bubbling";
	public static final String SCREEN_SETTINGS = "Settings";
	public static final String SCREEN_TEXT_MESSAGE = "TextMessaging";
	public static final String SCREEN_TEXT_MESSAGE_FROM_PROFILE = "TextMessagingFromProfile";
	public static final String SCREEN_CARD_RESULTS = "CardResults";
}
