/*
 * Creates a dash from the dash list. The create button tracks whether a name is entered, and
 * either toggle alone flips the padlock image. Creating stores the dash under the signed-in user,
 * with flag bits that follow the toggles. Passing the result back opens the new dash's details,
 * which show its name and an empty view.
 */
package com.velvidor.android.ui.dashitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velvidor.android.AppTest;
import com.velvidor.android.R;
import com.velvidor.android.ui.dashlist.DashesActivity;

import org.junit.Test;

import apistub.ApiStub;

public class CreateDashTest extends AppTest {

    @Test
    public void createADashWithItsTogglesAndOpenItsDetails() {
        int ann = api.addUser("ann@example.com", "secret", "Ann");
        DashesActivity dashes = signIn("ann@example.com", "secret");

        clickText(dashes, R.string.button_add);
        AddDashActivity add = next(dashes, AddDashActivity.class);
        // With no name entered, create is disabled. Contributors stays disabled because no dash
        // exists yet.
        assertFalse(add.findViewById(R.id.button_create).isEnabled());
        assertFalse(add.findViewById(R.id.button_contributors).isEnabled());
        type(add, R.id.edit_dash_name, "Party");
        assertTrue(add.findViewById(R.id.button_create).isEnabled());
        type(add, R.id.edit_dash_name, "");
        assertFalse(add.findViewById(R.id.button_create).isEnabled());
        type(add, R.id.edit_dash_name, "Party");

        // The padlock starts locked. Turning either toggle on shows it unlocked, and turning the
        // first off again relocks it.
        assertEquals(R.drawable.img_lock, drawableOf(add.getWindow().getDecorView(), R.id.img_padlock));
        click(add, R.id.toggle_can_add);
        assertEquals(R.drawable.img_unlock, drawableOf(add.getWindow().getDecorView(), R.id.img_padlock));
        click(add, R.id.toggle_can_add);
        assertEquals(R.drawable.img_lock, drawableOf(add.getWindow().getDecorView(), R.id.img_padlock));
        click(add, R.id.toggle_can_share);
        assertEquals(R.drawable.img_unlock, drawableOf(add.getWindow().getDecorView(), R.id.img_padlock));

        click(add, R.id.button_create);
        // Creation finishes in the background, and the activity finishing marks that it is done.
        waitFor(add::isFinishing);
        ApiStub.DashInfo party = api.dash("Party");
        assertEquals(ann, party.ownerPersonaId());
        // The first toggle was clicked twice and the second once, which leaves bit 0x10000 set and
        // 0x100000 clear.
        assertEquals(0x10000, party.privacyFlags() & 0x10000);
        assertEquals(0, party.privacyFlags() & 0x100000);

        returnResult(add, dashes);
        // The details replace the list only after the result is delivered, so the test waits for
        // their pager before settling.
        waitFor(() -> dashes.findViewById(R.id.pager_dash_items) != null);
        settle();
        assertEquals("Party", ((TextView) dashes.findViewById(R.id.dash_text)).getText().toString());
        // The new dash has no items, so its empty view is the one shown.
        assertTrue(dashes.findViewById(android.R.id.empty).isShown());
    }
}
