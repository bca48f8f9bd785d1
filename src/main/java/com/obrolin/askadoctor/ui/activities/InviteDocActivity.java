package com.obrolin.askadoctor.ui.activities;

/**
 * Opened from AddDocFragment's "add doctor" row, with no extras: invites a doctor from the phone
 * contacts, the same screen as ContactListActivity.
 */
public class InviteDocActivity extends ContactListActivity {
}
