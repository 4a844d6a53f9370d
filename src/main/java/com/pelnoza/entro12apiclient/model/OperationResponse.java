/*
 * Holds the body of a changeAccount or unhookDevice reply as Gson fills it from the named JSON
 * keys. Only deserialization sets its fields.
 */
package com.pelnoza.entro12apiclient.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

@Keep
public class OperationResponse {
  @SerializedName("OperationOk")
  private Boolean operationOk = null;
  /**
   * BigDecimal takes any JSON number the server sends as ErrorCode; the field is null when the key
   * is absent.
   */
  @SerializedName("ErrorCode")
  private BigDecimal errorCode = null;
  @SerializedName("ErrorDescription")
  private String errorDescription = null;

  public Boolean getOperationOk() {
    return operationOk;
  }

  public BigDecimal getErrorCode() {
    return errorCode;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  /**
   * Prints one field per line, null values as "null".
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class OperationResponse {\n");
    sb.append("  operationOk: ").append(operationOk).append("\n");
    sb.append("  errorCode: ").append(errorCode).append("\n");
    sb.append("  errorDescription: ").append(errorDescription).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
