/*
 * Declares the Entro12 account calls as annotated methods that the API Gateway client factory
 * turns into HTTP requests. Each {email} in a path is filled from the email argument, query and
 * header parameters come from the arguments named in their annotations, and each reply body
 * becomes the declared model class.
 */
package com.pelnoza.entro12apiclient.model;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

/**
 * The Entro12 account API as the API Gateway client factory builds it. The token is the app's
 * Entro token (PreferencesUtilities.getTokenEntro()); os is 1 for Android.
 */
@Service(endpoint = "https://entro12.example.com/prod")
public interface Entro12Api {

  /**
   * Only this call and registerDevice send the token header; the other calls name the account by
   * email and badgeCode alone.
   */
  @Operation(path = "/accounts/{email}/change", method = "POST")
  OperationResponse changeAccount(
      @Parameter(name = "email", location = "path") String email,
      @Parameter(name = "description", location = "query") String description,
      @Parameter(name = "badgeCode", location = "query") String badgeCode,
      @Parameter(name = "os", location = "query") int os,
      @Parameter(name = "token", location = "header") String token);

  @Operation(path = "/accounts/{email}/unhook", method = "POST")
  OperationResponse unhookDevice(
      @Parameter(name = "email", location = "path") String email,
      @Parameter(name = "badgeCode", location = "query") String badgeCode);

  /**
   * previousCode travels as a query parameter next to badgeCode, and the reply carries a BadgeCode
   * of its own.
   */
  @Operation(path = "/accounts/{email}/keepalive", method = "GET")
  KeepaliveResponse keepAlive(
      @Parameter(name = "email", location = "path") String email,
      @Parameter(name = "badgeCode", location = "query") String badgeCode,
      @Parameter(name = "previousCode", location = "query") String previousCode);

  /**
   * Returns the account as UserAccounts, the same type that registerDevice sends as its body.
   */
  @Operation(path = "/accounts/{email}", method = "GET")
  UserAccounts getUserAccount(
      @Parameter(name = "email", location = "path") String email,
      @Parameter(name = "badgeCode", location = "query") String badgeCode);

  /**
   * This is the only call with a request body, the UserAccounts argument, and the only POST with
   * no email in its path.
   */
  @Operation(path = "/devices/register", method = "POST")
  RegisterResponse registerDevice(
      @Parameter(name = "description", location = "query") String description,
      @Parameter(name = "badgeCode", location = "query") String badgeCode,
      @Parameter(name = "os", location = "query") int os,
      @Parameter(name = "token", location = "header") String token,
      UserAccounts body);
}
