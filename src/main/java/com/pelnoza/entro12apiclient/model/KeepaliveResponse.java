/*
 * Holds the body of a keepAlive reply as Gson fills it from the JSON keys named in the
 * SerializedName annotations. With no setters, only deserialization sets its fields.
 */
package com.pelnoza.entro12apiclient.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class KeepaliveResponse {
  /**
   * A boxed Boolean stays null when the key is absent from the JSON, so callers must tell null
   * apart from false.
   */
  @SerializedName("IsActive")
  private Boolean isActive = null;
  @SerializedName("OperationOk")
  private Boolean operationOk = null;
  @SerializedName("BadgeCode")
  private String badgeCode = null;
  @SerializedName("ErrorDescription")
  private String errorDescription = null;

  public Boolean getIsActive() {
    return isActive;
  }

  public Boolean getOperationOk() {
    return operationOk;
  }

  public String getBadgeCode() {
    return badgeCode;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  /**
   * Prints one field per line, with a missing value shown as "null".
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class KeepaliveResponse {\n");
    sb.append("  isActive: ").append(isActive).append("\n");
    sb.append("  operationOk: ").append(operationOk).append("\n");
    sb.append("  badgeCode: ").append(badgeCode).append("\n");
    sb.append("  errorDescription: ").append(errorDescription).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
