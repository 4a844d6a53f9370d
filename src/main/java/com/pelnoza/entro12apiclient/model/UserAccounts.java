/*
 * Holds one account in both directions. Gson fills it from a getUserAccount reply or from
 * RegisterResponse.user, and registerDevice sends it as a request body. Email, name, surname and
 * language have setters for building that body, while badge code and device are only read back.
 */
package com.pelnoza.entro12apiclient.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class UserAccounts {
  @SerializedName("Email")
  private String email = null;
  @SerializedName("Name")
  private String name = null;
  @SerializedName("Surname")
  private String surname = null;
  /**
   * Language has a setter but no getter, so only serialization and toString read it.
   */
  @SerializedName("Language")
  private String language = null;
  @SerializedName("BadgeCode")
  private String badgeCode = null;
  /**
   * This is a nested JSON object under the Device key; it is null when absent.
   */
  @SerializedName("Device")
  private Devices device = null;

  public String getEmail() {
    return email;
  }

  public String getName() {
    return name;
  }

  public String getSurname() {
    return surname;
  }

  public String getBadgeCode() {
    return badgeCode;
  }

  public Devices getDevice() {
    return device;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setSurname(String surname) {
    this.surname = surname;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class UserAccounts {\n");
    sb.append("  email: ").append(email).append("\n");
    sb.append("  name: ").append(name).append("\n");
    sb.append("  surname: ").append(surname).append("\n");
    sb.append("  language: ").append(language).append("\n");
    sb.append("  badgeCode: ").append(badgeCode).append("\n");
    // device prints through its own toString, or as "null" when unset.
    sb.append("  device: ").append(device).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
