/*
 * Builds the authorized dash, dash-item and follower calls. Reads are GETs on the read base with
 * paging or filter values in the URL, and writes are POST or DELETE calls on the write base with
 * form-body fields. Each method usually sets a response handler and a RequestTokens tag, then
 * hands the builder to sendAuthorizedRequest, which adds the Bearer header. Methods that take an
 * id send nothing when the id is zero or negative. Photo and video items go through
 * sendAuthorizedRequestWithItem, so the local file travels with the request to the upload service.
 */
package com.velvidor.android.api;

import android.content.Context;

import com.velvidor.android.Config;
import com.velvidor.android.model.DashItem;
import com.velvidor.android.model.DashItemPhoto;
import com.velvidor.android.model.DashItemText;
import com.velvidor.android.model.DashItemVideo;
import com.velvidor.android.response.AddDashItemResponseHandler;
import com.velvidor.android.response.AddDashResponseHandler;
import com.velvidor.android.response.DashItemFeedbackResponseHandler;
import com.velvidor.android.response.DashItemsResponseHandler;
import com.velvidor.android.response.DashesResponseHandler;
import com.velvidor.android.response.FollowPersonResponseHandler;
import com.velvidor.android.response.MyFollowersResponseHandler;
import com.velvidor.android.response.UserProfileResponseHandler;
import com.drarivio.android.api.Request;
import com.drarivio.android.api.ResponseReceiver;

/**
 * Helper to communicate with dash requests.
 *
 */
public class DashesApiHelper extends BaseAuthorizedApiHelper {
	
	public DashesApiHelper(Context context, ResponseReceiver resultReceiver) {
		super(context, resultReceiver);
	}

    /**
     * Offset and limit go into the query string as given: offset 20 and limit 10 give
     * "/dashes?pdq=myDashes&offset=20&limit=10". No tag is passed, so the one-argument send path
     * is used.
     */
    public void getMyDashes(int offset, int limit) {
        Request.Builder builder = new Request.Builder(Config.API_READ_URL + "/dashes?pdq=myDashes&offset=" + offset + "&limit=" + limit,
                Request.RequestMethod.GET);
        builder.setResponseHandler(DashesResponseHandler.class);
        sendAuthorizedRequest(builder);
    }

    /**
     * The pdq value joins "commondashes:" with the user id, so user 42 gives
     * "pdq=commondashes:42". The reply is parsed by UserProfileResponseHandler and tagged
     * REQUEST_GET_USER_DASHES.
     */
    public void getDashesByUser(int userId, int offset, int limit) {
        Request.Builder builder = new Request.Builder(Config.API_READ_URL + "/dashes?pdq=commondashes:" + userId + "&offset=" + offset + "&limit=" + limit,
                Request.RequestMethod.GET);
        builder.setResponseHandler(UserProfileResponseHandler.class);
        sendAuthorizedRequest(builder, RequestTokens.REQUEST_GET_USER_DASHES);
    }

    public void getDash(int id) {
        if (id > 0) {
            Request.Builder builder = new Request.Builder(Config.API_READ_URL + "/dashes/" + String.valueOf(id),
                    Request.RequestMethod.GET);
            builder.setResponseHandler(DashesResponseHandler.class);
            sendAuthorizedRequest(builder, RequestTokens.REQUEST_GET_DASH);
        }
    }

    /**
     * POSTs the dash id to the dashviews endpoint. No response handler is set on this builder, and
     * the call is tagged REQUEST_DASH_VIEW.
     */
    public void dashView(int id) {
        if (id > 0) {
            Request.Builder builder = new Request.Builder(Config.API_WRITE_URL + "/dashviews",
                    Request.RequestMethod.POST);
            builder.addBodyParam("dashId", id);
            sendAuthorizedRequest(builder, RequestTokens.REQUEST_DASH_VIEW);
        }
    }

	/**
	 * Filters items by dash through q, so dash 5 gives "?q=dashId:5". It is sent without a tag,
	 * unlike getDashItem, which uses the same handler.
	 */
	public void getDashItems(int dashId) {
        if (dashId > 0) {
            Request.Builder builder = new Request.Builder(Config.API_READ_URL + "/dashitems?q=dashId:" + String.valueOf(dashId),
                    Request.RequestMethod.GET);
            builder.setResponseHandler(DashItemsResponseHandler.class);
            sendAuthorizedRequest(builder);
        }
  	}

    public void getDashItem(int id) {
        if (id > 0) {
            Request.Builder builder = new Request.Builder(Config.API_READ_URL + "/dashitems/" + String.valueOf(id),
                    Request.RequestMethod.GET);
            builder.setResponseHandler(DashItemsResponseHandler.class);
            sendAuthorizedRequest(builder, RequestTokens.REQUEST_GET_DASH_ITEM);
        }
    }

    public void getMeFollowing(int personaId) {
    }

	/**
	 * searchParam must not be null, because trim() is called on it. A blank or whitespace-only
	 * value leaves the query as "followingme". Otherwise the untrimmed value is appended, so "ann"
	 * gives "followingme:ann".
	 */
	public void getMyFollowers(String searchParam) {
		Request.Builder builder = new Request.Builder(
				Config.API_READ_URL + "/followers/",
				Request.RequestMethod.GET);
		String query = "followingme";		
		if (searchParam.trim().length() > 0) {
			query += ":" + searchParam;
		}
		// The query is sent as a body parameter named pdq, not in the URL.
		builder.addBodyParam("pdq", query);
		builder.setResponseHandler(MyFollowersResponseHandler.class);
		sendAuthorizedRequest(builder, RequestTokens.REQUEST_GET_MY_FOLLOWERS);
	}

    /**
     * Both persona ids must be positive. The persona to follow goes in isFollowingPersonaId, and
     * the caller's own persona goes in isFollowedByPersonaId.
     */
    public void followPerson(int isFollowingPersonaId, int myPersonaId) {
        if (isFollowingPersonaId > 0 && myPersonaId > 0) {
            Request.Builder builder = new Request.Builder(Config.API_WRITE_URL + "/followers",
                    Request.RequestMethod.POST);
            builder.addBodyParam("isFollowingPersonaId", isFollowingPersonaId);
            builder.addBodyParam("isFollowedByPersonaId", myPersonaId);
            builder.setResponseHandler(FollowPersonResponseHandler.class);
            sendAuthorizedRequest(builder, RequestTokens.REQUEST_FOLLOW_PERSON);
        }
    }

    /**
     * Deletes by the link id appended to the path, not by a persona id.
     */
    public void unfollowPerson(int followedByLinkId) {
        if (followedByLinkId > 0) {
            Request.Builder builder = new Request.Builder(Config.API_WRITE_URL + "/followers/" + String.valueOf(followedByLinkId),
                    Request.RequestMethod.DELETE);
            sendAuthorizedRequest(builder, RequestTokens.REQUEST_UNFOLLOW_PERSON);
        }
    }

    public void addDash(String name, String description, boolean canAddItems, boolean canInviteMembers) {
        Request.Builder builder = new Request.Builder(Config.API_WRITE_URL + "/dashes",
                Request.RequestMethod.POST);
        builder.addBodyParam("name", name);
        builder.addBodyParam("description", description);
        // The booleans are sent as the strings "true" or "false".
        builder.addBodyParam("membersCanShareContent", String.valueOf(canAddItems));
        builder.addBodyParam("membersCanAddMembers", String.valueOf(canInviteMembers));
        builder.setResponseHandler(AddDashResponseHandler.class);
        sendAuthorizedRequest(builder, RequestTokens.REQUEST_ADD_DASH);
    }

	public void deleteDash(int id) {
		if (id > 0) {
            Request.Builder builder = new Request.Builder(Config.API_WRITE_URL + "/dashes/" + id,
                    Request.RequestMethod.DELETE);
            sendAuthorizedRequest(builder, RequestTokens.REQUEST_DELETE_DASH);
		}
	}

    public void addDashItem(DashItem dashItem) {
        // The item's subtype picks the endpoint and the send path. Photo and video items go with
        // their local path to the upload service, and text goes as a plain authorized request.
        // Null or any other subtype matches no branch and sends nothing.
        if (dashItem instanceof DashItemPhoto) {
            String photoPath = ((DashItemPhoto)dashItem).getPhotoUrl();

            Request.Builder builder = new Request.Builder(Config.API_WRITE_URL + "/dashimageitems",
                    Request.RequestMethod.POST);
            builder.addBodyParam("dashId", dashItem.getDashId());
            builder.addBodyParam("description", ((DashItemPhoto)dashItem).getDescription());
            builder.addBodyParam("isDefaultDashImage", String.valueOf(((DashItemPhoto)dashItem).isCover()));
            builder.setResponseHandler(AddDashItemResponseHandler.class);
            // Besides going to the upload service as the file path, the path is also kept on the
            // builder as temporary data under the image key.
            builder.addTemporaryData("com.velvidor.android.IMAGE_PATH", photoPath);

            sendAuthorizedRequestWithItem(builder, RequestTokens.REQUEST_ADD_DASH_ITEM, photoPath);
        } else if (dashItem instanceof DashItemText) {
            Request.Builder builder = new Request.Builder(Config.API_WRITE_URL + "/dashtextitems",
                    Request.RequestMethod.POST);
            builder.addBodyParam("dashId", dashItem.getDashId());
            builder.addBodyParam("text", ((DashItemText)dashItem).getText());
            builder.setResponseHandler(AddDashItemResponseHandler.class);
            sendAuthorizedRequest(builder, RequestTokens.REQUEST_ADD_DASH_ITEM);
        } else if (dashItem instanceof DashItemVideo) {
            String videoPath = ((DashItemVideo)dashItem).getVideoUrl();

            Request.Builder builder = new Request.Builder(Config.API_WRITE_URL + "/dashvideoitems",
                    Request.RequestMethod.POST);
            builder.addBodyParam("dashId", dashItem.getDashId());
            builder.addBodyParam("description", ((DashItemVideo)dashItem).getDescription());
            builder.setResponseHandler(AddDashItemResponseHandler.class);
            // Mirrors the photo branch but uses the video key, the dashvideoitems endpoint and the
            // video item's description.
            builder.addTemporaryData("com.velvidor.android.VIDEO_PATH", videoPath);

            sendAuthorizedRequestWithItem(builder, RequestTokens.REQUEST_ADD_DASH_ITEM, videoPath);
        }
    }
	
	/**
	 * feedback is sent unchanged as feedbackAction. Only the item id is checked, and it must be
	 * positive.
	 */
	public void sendDashItemFeedback(String feedback, int itemId) {
        if (itemId > 0) {
            Request.Builder builder = new Request.Builder(Config.API_WRITE_URL + "/itemfeedback",
                    Request.RequestMethod.POST);
            builder.addBodyParam("feedbackAction", feedback);
            builder.addBodyParam("dashItemId", itemId);
            builder.setResponseHandler(DashItemFeedbackResponseHandler.class);
            sendAuthorizedRequest(builder, RequestTokens.REQUEST_SEND_DASH_ITEM_FEEDBACK);
        }
	}
}
