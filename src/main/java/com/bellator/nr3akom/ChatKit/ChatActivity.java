package com.bellator.nr3akom.ChatKit;

/**
 * The chat screen of an order's room: the same screen as ChatAdminActivity, whose static player, voice
 * cache and current session the voice rows reach through this class.
 */
public class ChatActivity extends ChatAdminActivity {
}
