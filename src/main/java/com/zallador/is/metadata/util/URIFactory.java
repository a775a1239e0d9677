package com.zallador.is.metadata.util;

import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetSourceType;

import java.net.URI;
import java.net.URISyntaxException;

public class URIFactory
{
  // IS URI
  public static final String    IS            = "is";

  public static final String    NS            = "ns";
  public static final String    TN            = "tn";

  public static final String    SERVER        = ".is";

  public static final String    PACKAGE       = ".package";
  public static final String    FOLDER        = ".folder";
  public static final String    SERVICE       = ".service";
  public static final String    DOC_TYPE      = ".doctype";
  public static final String    SPECIFICATION = ".spec";
  public static final String    PROFILE       = ".profile";
  public static final String    DOCUMENT      = ".doc";
  public static final String    REST          = ".rest";
  public static final String    WSD           = ".wsd";
  public static final String    WSDL          = ".wsdl";
  public static final String    OTHER         = ".other";

  public enum UriType {
      Physical,
      Logical;
  }
  
  /**
   * Create a URI using the enumerations
   * 
   * @param source
   * @param location
   * @param category
   * @param name
   * @return the URI or null if it could not be built
   */
  public static URI createURI(AssetSourceType source, AssetLocationType location, AssetCategoryType category, String name, UriType uriType) {
      // Only physical URIs carry the server identifier; logical ones leave it out so they match
      // across servers.
      return createURI(source, location, category, name, UriType.Physical.equals(uriType)?APConfiguration.getInstance().getIdentifier():null);
  }
  
  public static URI createURI(AssetSourceType source, AssetLocationType location, AssetCategoryType category, String name, String identifier) {
    String scheme = "uri";
    String path = null;
    StringBuilder pathBuf = new StringBuilder();

    // A null location gives a URI with no path; a null category or name cuts the path short at
    // that point.
    if (location == null) {
    } else {
      pathBuf.append(location.toString().toLowerCase());
      if (category == null) {
      } else {
        // Category segments get a leading dot, e.g. NS, SERVICE, "a:b" gives "ns/.service/a:b".
        pathBuf.append("/.").append(category.toString().toLowerCase());
        if (name == null) {
        } else {
          pathBuf.append('/').append(name);
        }
      }
      path = pathBuf.toString();
    }
    // The identifier is joined to the source in the host part with '/', e.g. "is/1234"; source
    // must not be null.
    StringBuilder hostBuf = new StringBuilder(source.toString().toLowerCase());
    if (identifier == null) {
    } else {
      hostBuf.append('/');
      hostBuf.append(identifier);
    }
    String host = hostBuf.toString();

    String userInfo = null;
    int port = -1;
    StringBuilder pathArg = (path == null) ? null : new StringBuilder(path); // build paths as needed.
    if (pathArg == null)
    ;
    else if (pathArg.charAt(0) != '/') pathArg.insert(0, '/');
    String query = null;
    String fragment = null;

    try {
      return new URI(scheme, userInfo, host, port, (pathArg == null) ? null : pathArg.toString(), query, fragment);
    } catch (URISyntaxException use) {
      // Illegal characters in any part make the method return null instead of throwing.
      return null;
    }
  }

  /**
   * Create a URI in the IS source, using the local identifier for physical URIs.
   * 
   * @param location
   * @param category
   * @param name
   * @return the URI or null if it could not be built
   */
  public static URI createURI(String location, String category, String name, UriType uriType) {
      return createURI(location, category, name, UriType.Physical.equals(uriType)?APConfiguration.getInstance().getIdentifier():null);
  }
  
  public static URI createURI(String location, String category, String name, String identifier) {
    // String form takes category as given, so callers pass the leading dot themselves, e.g. FOLDER
    // is ".folder".
    return createURI(IS, location, category, name, identifier);
  }

  /**
   * Create a URI from source, location, category and name. Name should not contain '/'
   * 
   * @param location
   * @param category
   * @param name
   * @return the URI or null if it could not be built
   */
  public static URI createURI(String source, String location, String category, String name, String identifier) {
    String path = null;
    StringBuffer buf = new StringBuffer();
    if (location == null) {
    } else {
      buf.append(location);
      if (category == null) {
      } else {
        buf.append('/').append(category);
        if (name == null) {
        } else {
          // A '/' inside name would add extra path segments.
          buf.append('/').append(name);
        }
      }
      path = buf.toString();
    }
    StringBuffer hostBuf = new StringBuffer(source);
    if (identifier == null) {
    } else {
      hostBuf.append('/');
      hostBuf.append(identifier);
    }
    String scheme = "uri";
    String host = hostBuf.toString();

    String userInfo = null;
    int port = -1;
    StringBuffer pathArg = (path == null) ? null : new StringBuffer(path); // build paths as needed.
    if (pathArg == null)
    ;
    else if (pathArg.charAt(0) != '/') pathArg.insert(0, '/');
    String query = null;
    String fragment = null;

    try {
      return new URI(scheme, userInfo, host, port, (pathArg == null) ? null : pathArg.toString(), query, fragment);
    } catch (URISyntaxException use) {
      return null;
    }
  }

}
