/*
 * Holds the body of a registerDevice reply as Gson fills it: the account as a nested UserAccounts
 * and two Boolean flags.
 */
package com.pelnoza.entro12apiclient.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RegisterResponse {
  /**
   * Parsed from the nested User object; it is null when that key is missing.
   */
  @SerializedName("User")
  private UserAccounts user = null;
  @SerializedName("IsNew")
  private Boolean isNew = null;
  @SerializedName("IsSentHookRequest")
  private Boolean isSentHookRequest = null;

  public UserAccounts getUser() {
    return user;
  }

  public Boolean getIsNew() {
    return isNew;
  }

  public Boolean getIsSentHookRequest() {
    return isSentHookRequest;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class RegisterResponse {\n");
    // Appending user calls its own multi-line toString, so the account is printed inside this
    // block.
    sb.append("  user: ").append(user).append("\n");
    sb.append("  isNew: ").append(isNew).append("\n");
    sb.append("  isSentHookRequest: ").append(isSentHookRequest).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
