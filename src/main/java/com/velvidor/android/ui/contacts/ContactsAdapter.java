/*
 * Binds the person list from the contacts fragment to list rows. Each row shows the display name,
 * the person's group names joined from the contactGroups JSON array, and a photo loaded with the
 * stored access token. getCount and getItem read the list passed to the constructor directly, so
 * they follow whatever that list holds. Taps on the group button and on the photo are passed to
 * the host, which must be a DashesActivity because mContext is cast to it.
 */
package com.velvidor.android.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.android.R;
import com.velvidor.android.ui.dashlist.DashesActivity;
import com.velvidor.android.util.AuthorizedImageLoader;
import com.velvidor.android.util.Prefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has the contact Adapter, which is used by
 * the Contacts List.
 *
 */
public class ContactsAdapter extends ArrayAdapter<ContactsListFragment.Person> {
	private static final String TAG = "ContactsAdapter";
	private Context mContext;
    private ArrayList<ContactsListFragment.Person> personList;
	
	public ContactsAdapter(Context context, int resource,
			ArrayList<ContactsListFragment.Person> items) {
		super(context, resource, items);
		mContext = context;
        this.personList = items;
	}
	
    @Override
    public int getCount() {
        return personList.size();
    }

    @Override
    public ContactsListFragment.Person getItem(int position) {
        return personList.get(position);
    }

    /**
     * Every row reports id 0, so the id handed to list click callbacks does not tell rows apart;
     * use the position instead.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Writes into the Person held by the shared list, so the owner of that list sees the new link
     * id as well.
     */
    public void setFollowedByMeLinkId(int position, int linkId) {
        getItem(position).followedByMeLinkId = linkId;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is never reused, so no state carries
		// over from an earlier row.
		View v = vi.inflate(R.layout.list_item_contact, null);

		final ContactsListFragment.Person p = personList.get(position);
		// The row's tag holds the persona id, while the photo view's tag set below holds the list
		// position.
		v.setTag(p.personaId);
		String contactName = p.displayName;
		
		TextView text = (TextView) v.findViewById(R.id.text_contact_name);
		text.setText(contactName);
		
		// Set the group affiliations as a comma-separated list.
		String groupNameString = "";
		if (p.contactGroups != null) {
			JSONArray jArray = p.contactGroups;
			for (int i = 0; i < jArray.length(); i++) {
				try {
					JSONObject groupObject = jArray.getJSONObject(i);
					// The separator is left off after the last entry, so groups "Work" and
					// "Family" give "Work, Family". An entry that fails to parse is logged and
					// left out.
					String append = (i + 1 == jArray.length()) ? "" : ", ";
					groupNameString += groupObject.getString("name") + append;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		TextView textGroupAffiliations = (TextView) v.findViewById(R.id.text_group_affiliations);
		textGroupAffiliations.setText(groupNameString);
		
		// Store the followedByMeLinkId on the item.
		setFollowedByMeLinkId(position, p.followedByMeLinkId);

		// CONTACT PHOTO =======

		// Pull out the avatar url
		String contactPhotoUrl = p.photoUrl;

		// Set the contact pic
		ImageView image = (ImageView) v
				.findViewById(R.id.image_contact_image);

		// Get our token, if we have one.
		String authToken = Prefs.getString(mContext,
				"com.velvidor.android.ACCESS_TOKEN");

		// Use the image loader
		image.setTag(position);
		AuthorizedImageLoader loader = AuthorizedImageLoader
				.getInstance(mContext);
		loader.displayImage(contactPhotoUrl, image, authToken);

		ImageView buttonContactGroup = (ImageView) v.findViewById(R.id.button_contact_group);
		// mContext is cast to DashesActivity when the button is clicked, so a host of any other
		// type throws ClassCastException at that moment rather than when the row is built.
		buttonContactGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((DashesActivity)mContext).showContactGroupSelection(p.personaId, p.displayName, p.contactGroups);
			}
		});

		image.setOnClickListener(new onContactImageClick(p.personaId));
		return v;
	}

    /**
     * Each row gets its own instance carrying that row's persona id, so a tap opens the matching
     * profile.
     */
    public class onContactImageClick implements View.OnClickListener
    {
        private int personaId;
        
        public onContactImageClick(int _personaId) 
        {
            personaId = _personaId;
        }
        
        @Override
        public void onClick(View v) 
        {
            ((DashesActivity)mContext).showContactProfile(personaId);
        }
    }
}
