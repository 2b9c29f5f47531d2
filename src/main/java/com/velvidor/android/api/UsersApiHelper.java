/*
 * Builds the authorized user and contact calls. Profile reads are GETs on the read base, and
 * password reset, registration and profile or contact-group changes are POST, PUT or DELETE calls
 * on the write base. Each method sets a response handler where one is needed, usually picks a
 * RequestTokens tag, and passes the builder to the inherited sendAuthorizedRequest, which adds the
 * stored access token as a Bearer header. Contact-group methods send nothing when an id is not
 * positive or a required argument is null.
 */
package com.velvidor.android.api;

import android.content.Context;

import com.velvidor.android.Config;
import com.velvidor.android.response.ForgotPasswordResponseHandler;
import com.velvidor.android.response.GetMeResponseHandler;
import com.velvidor.android.response.RegisterResponseHandler;
import com.velvidor.android.response.UserResponseHandler;
import com.drarivio.android.api.Request;
import com.drarivio.android.api.ResponseReceiver;

import org.json.JSONArray;

/**
 * Helper to communicate with users requests.
 * 
 */
public class UsersApiHelper extends BaseAuthorizedApiHelper {

  public UsersApiHelper(Context context, ResponseReceiver resultReceiver) {
    super(context, resultReceiver);
  }

  /**
   * Unlike the contact-group methods, this does not check userId, and the id goes into the path as
   * given.
   */
  public void getUser(int userId) {
    Request.Builder builder = new Request.Builder(
        Config.API_READ_URL + "/users/" + String.valueOf(userId),
        Request.RequestMethod.GET);
    builder.setResponseHandler(UserResponseHandler.class);
    sendAuthorizedRequest(builder, RequestTokens.REQUEST_GET_USER_PROFILE);
  }

  public void getMe() {
    Request.Builder builder = new Request.Builder(Config.API_READ_URL + "/@me",
        Request.RequestMethod.GET);
    builder.setResponseHandler(GetMeResponseHandler.class);
    sendAuthorizedRequest(builder, RequestTokens.REQUEST_GET_ME);
  }

  /**
   * Sent without a RequestTokens tag, through the one-argument sendAuthorizedRequest.
   */
  public void forgotPassword(String email) {
    Request.Builder builder = new Request.Builder(
        Config.API_WRITE_URL + "/password/forgot",
        Request.RequestMethod.POST);
    builder.addBodyParam("email", email);
    builder.addBodyParam("appUrl",
        Config.APP_URL + "/password/verify");
    builder.setResponseHandler(ForgotPasswordResponseHandler.class);
    sendAuthorizedRequest(builder);
  }

  public void register(String name, String email, String password) {
    Request.Builder builder = new Request.Builder(
        Config.API_WRITE_URL + "/users",
        Request.RequestMethod.POST);
    builder.addBodyParam("email", email);
    builder.addBodyParam("password", password);
    builder.setResponseHandler(RegisterResponseHandler.class);
    sendAuthorizedRequest(builder, RequestTokens.REQUEST_REGISTER);
  }

  /**
   * Sends a PUT on the user's path with only displayName in the body, tagged
   * REQUEST_CHANGE_USER_DATA.
   */
  public void updateUserName(int userId, String username) {
    Request.Builder builder = new Request.Builder(Config.API_WRITE_URL
        + "/users/" + userId, Request.RequestMethod.PUT);
    builder.setResponseHandler(UserResponseHandler.class);
    builder.addBodyParam("displayName", username);
    sendAuthorizedRequest(builder, RequestTokens.REQUEST_CHANGE_USER_DATA);
  }

  /**
   * Both checks must pass: the id must be positive and the name non-null. An empty name still
   * passes.
   */
  public void updateContactGroup(int contactGroupId, String name) {
    if (contactGroupId > 0 && name != null) {
      Request.Builder builder = new Request.Builder(Config.API_WRITE_URL
          + "/contactlist/" + contactGroupId, Request.RequestMethod.PUT);
      builder.setResponseHandler(UserResponseHandler.class);
      builder.addBodyParam("name", name);
      sendAuthorizedRequest(builder,
          RequestTokens.REQUEST_UPDATE_CONTACT_GROUP);
    }
  }

  /**
   * Deletes under the contactgroup path, which differs from the contactlist path that
   * updateContactGroup uses.
   */
  public void deleteContactGroup(int contactGroupId) {
    if (contactGroupId > 0) {
      Request.Builder builder = new Request.Builder(Config.API_WRITE_URL
          + "/contactgroup/" + String.valueOf(contactGroupId),
          Request.RequestMethod.DELETE);
      sendAuthorizedRequest(builder,
          RequestTokens.REQUEST_DELETE_CONTACT_GROUP);
    }
  }

  /**
   * Each call sends one direction of change: added true puts the array under addedContactGroupIds,
   * and false puts it under deletedContactGroupIds. The array is sent as its JSON text, so ids 3
   * and 7 give "[3,7]".
   */
  public void updateContactGroups(int contactPersonaId,
      JSONArray contactGroupArray, boolean added) {
    if (contactPersonaId > 0 && contactGroupArray != null) {
      String addedStr = "deletedContactGroupIds";
      if (added) {
        addedStr = "addedContactGroupIds";
      }
      Request.Builder builder = new Request.Builder(Config.API_WRITE_URL
          + "/contacts/" + contactPersonaId, Request.RequestMethod.PUT);
      builder.setResponseHandler(UserResponseHandler.class);
      builder.addBodyParam(addedStr, contactGroupArray.toString());
      sendAuthorizedRequest(builder,
          RequestTokens.REQUEST_UPDATE_CONTACT_GROUP);
    }
  }

}
