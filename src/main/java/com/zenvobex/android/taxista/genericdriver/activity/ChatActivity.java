/*
 * Hosts the driver's chat screens in one container, swapping fragments and pushing each
 * replacement onto the back stack. It opens on the chat list. A push notification's sender id and
 * name, given as intent extras, make it open that sender's conversation on the first resume.
 * Contact clicks, the IRC choice and the new-chat menu item each replace the container's fragment.
 * The activity registers itself with DriverMessageHandler in onCreate, and showMessage routes
 * message JSON to whichever chat fragment is showing. Back pops fragments until one entry is left,
 * then finishes.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ChatFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.IrcFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ListChatFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ListContactFragment;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;

import org.json.JSONObject;

public class ChatActivity extends DriverFragmentActivity
implements ListChatFragment.ChatContactClickListener, ListContactFragment.ContactSelectedListener 
{
	private ListChatFragment listChatFragment;
	private ChatFragment chatFragment;
	private ChatUser senderPush;
	private IrcFragment ircFragment;
	
	public static final String SENDER_ID_PUSH = "sender_id";
	public static final String SENDER_NAME_PUSH = "sender_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		Bundle extra = getIntent().getExtras();
		if(extra != null)
		{
			// Both extras must be present, and senderId must parse as an integer or
			// Integer.valueOf throws NumberFormatException.
			String senderId = extra.getString(SENDER_ID_PUSH);
			String senderName = extra.getString(SENDER_NAME_PUSH);
			
			if (senderId != null && senderName != null)
			{
				senderPush = new ChatUser();
				senderPush.setId(Integer.valueOf(senderId)).setFirstName(senderName);
			}
		}
		
		if (listChatFragment == null)
		{
			listChatFragment = new ListChatFragment();
		}
		
		// The list is put on the back stack too, as the bottom entry that onBackPressed keeps.
		showFragment(listChatFragment, "tagListChat");
		DriverMessageHandler.instance().setActivity(this);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// The pushed sender's chat opens once; later resumes keep whatever is showing.
		if (senderPush != null)
		{
			chatContactClick(senderPush);
			senderPush = null;
		}
	}

	public void showFragment(Fragment fragment, String tag)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		ft.replace(R.id.chatContainer, fragment);
		// A null tag would skip the back stack entry; every caller here passes a tag.
		if (tag != null)
			ft.addToBackStack(tag);
		ft.commit();
	}
	
	@Override
	public void chatContactClick(ChatUser receiver)
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable("receiver", receiver);
		// A new ChatFragment is made for each click, with the receiver passed as a serializable
		// argument under "receiver".
		ChatFragment chatFragment = new ChatFragment();
		chatFragment.setArguments(bundle);
		showFragment(chatFragment, "tagChatFrag");
	}
	
	@Override
	public void IRCClick()
	{
		ircFragment = new IrcFragment();
		showFragment(ircFragment, "tagIRCFrag");
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main_action_bar, menu);
		// The new-chat item is turned visible here; selecting it opens the contact list below.
		menu.findItem(R.id.action_new_chat).setVisible(true);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = true;
		switch(item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			break;
		
		case R.id.action_new_chat:
			showFragment(new ListContactFragment(), "tagListContacts");
			break;
		
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	public void popFragment() {
		getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onBackPressed() {
		// Keeps the bottom entry, so back on the first screen finishes the activity instead of
		// popping to an empty container.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1)
			popFragment();
		else
			finish();	
	}

	public void showMessage(JSONObject respObject)
	{
		try 
		{
			// The fragment now in chatContainer decides where the message goes; any other fragment
			// only gets it logged.
			Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.chatContainer);
			if (currentFragment instanceof ChatFragment)
			{
				((ChatFragment)currentFragment).showMessage(respObject);
			}
			else if (currentFragment instanceof IrcFragment)
			{
				((IrcFragment)currentFragment).showMessage(respObject);
			}
			else
			{
				Log.d("CHAT ACTIVITY", respObject.toString());
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void ContactSelected(ChatUser chatUser) 
	{
		// Pops the contact list first, so that once the chat is pushed, back returns to the screen
		// that was under the list.
		popFragment();
		
		chatFragment = new ChatFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("receiver", chatUser);
		chatFragment.setArguments(bundle);
		showFragment(chatFragment, "tagChatFrag");
	}
	
}
