package com.obdarex.ui;

/**
 * The add / approve contact popup opened from a profile before bubbling. It is the same popup,
 * extra ("profile"), SetFriendshipStatus call and RESULT_OK contract as AddContactToTalkActivity;
 * only the caller's request code (20) differs.
 */
public class AddContactToBubbleActivity extends AddContactToTalkActivity {
}
