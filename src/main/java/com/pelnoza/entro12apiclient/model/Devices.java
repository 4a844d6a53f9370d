/*
 * Plain data holder for a device record exchanged as JSON through Gson, where each field maps to
 * the capitalized key in its SerializedName annotation. Fields start as null and stay null when
 * the key is absent, and every getter returns the raw value. The equals and hashCode methods
 * compare the same seven fields with null-aware checks, so two instances are equal exactly when
 * each pair of fields is both null or equal by value.
 */
package com.pelnoza.entro12apiclient.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * The androidx Keep annotation stops code shrinking from removing or renaming this class, which
 * Gson needs because it reads the fields by reflection.
 */
@Keep
public class Devices {
  @SerializedName("ID")
  private BigDecimal ID = null;
  @SerializedName("Description")
  private String description = null;
  @SerializedName("InstallationBadgeCode")
  private String installationBadgeCode = null;
  /**
   * A numeric value, held as a BigDecimal like ID, so it keeps the exact number as parsed.
   */
  @SerializedName("OS")
  private BigDecimal OS = null;
  @SerializedName("IdentifierByOS")
  private String identifierByOS = null;
  /**
   * Dates are kept as the raw strings from the JSON, with no parsing or format check here.
   */
  @SerializedName("InsertedDate")
  private String insertedDate = null;
  @SerializedName("UpdateDate")
  private String updateDate = null;

  public String getDescription() {
    return description;
  }

  public BigDecimal getID() { return ID; }

  public String getIdentifierByOS() {
    return identifierByOS;
  }

  public String getInsertedDate() {
    return insertedDate;
  }

  public String getInstallationBadgeCode() {
    return installationBadgeCode;
  }

  public BigDecimal getOS() { return OS; }

  public String getUpdateDate() {
    return updateDate;
  }

  public void setID(BigDecimal ID) {
    this.ID = ID;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setIdentifierByOS(String identifierByOS) {
    this.identifierByOS = identifierByOS;
  }

  public void setInsertedDate(String insertedDate) {
    this.insertedDate = insertedDate;
  }

  public void setInstallationBadgeCode(String installationBadgeCode) {
    this.installationBadgeCode = installationBadgeCode;
  }

  public void setOS(BigDecimal OS) {
    this.OS = OS;
  }

  public void setUpdateDate(String updateDate) {
    this.updateDate = updateDate;
  }

  @Override
  public String toString()  {
    // Null fields print as the word null rather than being skipped.
    StringBuilder sb = new StringBuilder();
    sb.append("class Devices {\n");
    sb.append("  ID: ").append(ID).append("\n");
    sb.append("  description: ").append(description).append("\n");
    sb.append("  installationBadgeCode: ").append(installationBadgeCode).append("\n");
    sb.append("  OS: ").append(OS).append("\n");
    sb.append("  identifierByOS: ").append(identifierByOS).append("\n");
    sb.append("  insertedDate: ").append(insertedDate).append("\n");
    sb.append("  updateDate: ").append(updateDate).append("\n");
    sb.append("}\n");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class check means an instance of a subclass never equals a Devices instance, even
    // with identical fields.
    if (o == null || getClass() != o.getClass()) return false;
    Devices devices = (Devices) o;
    // BigDecimal equality also compares scale, so an ID of 1.0 does not equal an ID of 1.00.
    return (this.ID == null ? devices.ID == null : this.ID.equals(devices.ID)) &&
        (this.description == null ? devices.description == null : this.description.equals(devices.description)) &&
        (this.installationBadgeCode == null ? devices.installationBadgeCode == null : this.installationBadgeCode.equals(devices.installationBadgeCode)) &&
        (this.OS == null ? devices.OS == null : this.OS.equals(devices.OS)) &&
        (this.identifierByOS == null ? devices.identifierByOS == null : this.identifierByOS.equals(devices.identifierByOS)) &&
        (this.insertedDate == null ? devices.insertedDate == null : this.insertedDate.equals(devices.insertedDate)) &&
        (this.updateDate == null ? devices.updateDate == null : this.updateDate.equals(devices.updateDate));
  }

  @Override
  public int hashCode() {
    // Each field shifts the running total by a factor of 31 before adding its own hash, with null
    // adding 0. With every field null the result is 17 times 31 to the seventh power, which wraps
    // in int arithmetic to -436995377.
    int result = 17;
    result = 31 * result + (this.ID == null ? 0 : this.ID.hashCode());
    result = 31 * result + (this.description == null ? 0 : this.description.hashCode());
    result = 31 * result + (this.installationBadgeCode == null ? 0 : this.installationBadgeCode.hashCode());
    result = 31 * result + (this.OS == null ? 0 : this.OS.hashCode());
    result = 31 * result + (this.identifierByOS == null ? 0 : this.identifierByOS.hashCode());
    result = 31 * result + (this.insertedDate == null ? 0 : this.insertedDate.hashCode());
    result = 31 * result + (this.updateDate == null ? 0 : this.updateDate.hashCode());
    return result;
  }
}
