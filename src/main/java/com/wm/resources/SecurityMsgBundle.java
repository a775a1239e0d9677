package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Resource bundle that maps numeric message codes to message patterns. Callers look up a text with
 * getString on one of the constants below. The key is the constant's string value, such as "0" or
 * "126", never the constant's name. A key with no row in contents makes getString throw
 * MissingResourceException.
 */
public class SecurityMsgBundle extends ListResourceBundle 
{
    /**
     * Each constant's value is the lookup key, so it must be unique across every group (AUTH, SVC,
     * PORT and the rest). If two constants share a value, both read the same row. The groups do
     * not own ranges: AUTH runs 0 to 39 here and resumes at 126, 150 and 225.
     */
    final static public String AUTH001   = "0";      // Unable to add User(s) {0}. User already exists.
    final static public String AUTH002   = "1";
    final static public String AUTH003   = "2";      // Unable to add User(s) {0}. Username and password must be ASCII.
    final static public String AUTH004   = "3";
    final static public String AUTH005   = "4";  // Added user to the list of IS users
    final static public String AUTH006   = "5";      // no users selected for delete
    final static public String AUTH007   = "6"; // Permission denied for deleting user {0}
    final static public String AUTH008   = "7"; // User not found
    final static public String AUTH009   = "8";
    final static public String AUTH010   = "9"; // Not allowed to modify {0}
    final static public String AUTH011   = "10"; // User background details updated successfully
    final static public String AUTH012   = "11"; // Cannot delete default user group {0}
    final static public String AUTH013   = "12"; // User Group was not found when expected
    final static public String AUTH014   = "13"; // Unable to delete group {0}
    final static public String AUTH015   = "14"; // User Group Deleted
    final static public String AUTH016   = "15"; // Not allowed to modify {0}
    final static public String AUTH017   = "16";  // User Group background details updated successfully
    final static public String AUTH018   = "17"; // User access settings
    final static public String AUTH019   = "18"; // Unable to save acls.cnf
    final static public String AUTH020   = "19"; // Unable to add ACL(s) {0}. It already exists.
    final static public String AUTH021   = "21"; // ACLS(s) {0} added successully
    final static public String AUTH022   = "22"; // Unable to add ACL(s){0}. It already exists.
    final static public String AUTH023   = "23";  // Unable to add the UserGroup {0}. Reason {1}.
    final static public String AUTH025   = "25"; // ACL deleted: {0}
    final static public String AUTH026   = "26"; // ACL updated: {0}
    final static public String AUTH027   = "27"; // Server default access: allow by default
    final static public String AUTH028   = "28"; // Server default access: deny by default
    final static public String AUTH029   = "29"; // Server default access changed
    final static public String AUTH030   = "30";     // Unable to add User {0}. Reason is {1}.
    final static public String AUTH031   = "31";     //User and group settings have been updated
    final static public String AUTH032   = "32";     //Change in the User Settings. Users {0} are now enabled and Users {1} are disabled
    final static public String AUTH033   = "33"; // Unable to disable user {0}: no such account
    final static public String AUTH034   = "34"; // Removed user(s) from the list of Integration Server Users.
    final static public String AUTH035   = "35"; // Can't delete the Default User: {0}
    final static public String AUTH036   = "36";     // Removed User Group(s) {0}
    final static public String AUTH037   = "37";     // Cannot remove default User Group {0}
    final static public String AUTH038   = "38";     //Added User Group {0} to the Integration Server. 
    final static public String AUTH039   = "39";     // Unable to add Group(s) {0}. It already exists.
    /**
     * SVC codes continue the shared sequence from 40. Their numbers follow the order in which
     * codes were handed out, not the group they belong to.
     */
    final static public String SVC001   = "40"; // Created Flow Service {0} in package {1}
    final static public String SVC002   = "41"; // Created Java Service {0} in package {1}
    final static public String SVC003   = "42"; // Created Interface Folder {0} in package {1}
    final static public String SVC004   = "43"; // deleted trigger {0} from package {1}
    final static public String SVC005   = "44"; // deleted service {0} from package {1}
    final static public String SVC006   = "45"; // service acl {0} was removed from package {1}
    final static public String SVC007   = "46"; // Write ACL set to: {0} for service: {1}
    final static public String SVC008   = "47"; // List ACL set to: {0} for service: {1}
    final static public String SVC009   = "48"; // Read ACL set to: {0} for service: {1}
    final static public String SVC010   = "49"; // Execute ACL set to: {0} for service: {1}
    final static public String SVC011   = "50"; // Prefetch Activate disabled for service: {0}
    final static public String SVC012   = "51"; // Prefetch Activate could not be disabled for service: {0}
    final static public String SVC013   = "52"; // Prefetch level set to {0} for service: {1}
    final static public String SVC014   = "53"; // Set Prefetch level failed for service {0}. Reason {1}.
    final static public String SVC015   = "54"; // Service Cache reset for node {0}.
    final static public String SVC016   = "55"; // Service Cache could not be reset for node {0}. Reason {1} 
    /**
     * The SVC numbering jumps from 55 to 110 because 56 to 109 already belong to PORT, CERT and
     * PASS codes. Always check for a free number against all groups, not just this one.
     */
    final static public String SVC017  = "110"; // Check ACLs internally attribute set to {0} for service {1}.
    final static public String SVC018  = "111"; // Service Cache is now disabled for service: {0}.
    final static public String SVC019  = "112"; // Unable to disable Service Cache for service {0}. Reason is {1}
    final static public String SVC020  = "113"; // Service Cache enabled for service: {0}. Cache expire time set to {1}.
    final static public String SVC021  = "114"; // Prefetch enabled for service: {0}.
    final static public String SVC022  = "115"; // Audit Level for service {0} set to {1}.
    final static public String SVC023  = "123"; // Created or loaded package: {0}.
    final static public String SVC024  = "124"; // Deleted or unloaded package: {0}. 
    final static public String SVC040  = "125";
    /**
     * PORT001 starts at 56, right after SVC016's 55. Later PORT codes are scattered from 97 up to
     * 240, so the next free code cannot be found by counting within this group.
     */
    final static public String PORT001   = "56"; // Failed to add listener,. A package name must be provided
    final static public String PORT002   = "57"; // Failed to add listener {0}, {1}
    final static public String PORT003   = "58"; // Added new listener {0}
    final static public String PORT004   = "59"; // Only one diagnostic port can be defined.  A diagnostic listener is already defined on port {0} 
    final static public String PORT005   = "60"; // Listener {0}is the primary listener. It cannot be deleted.
    final static public String PORT006   = "61"; // Listener not deleted due to error: {1}
    final static public String PORT007   = "62"; // Listener on port {0} deleted.  
    final static public String PORT008   = "63"; // Listener {0} is the primary listener. It cannot be disabled.
    final static public String PORT009   = "64"; // Disabled port {0}
    final static public String PORT010   = "65"; // Enabled port {0}
    final static public String PORT011   = "66"; // Updated port {0}, new values {1}
    final static public String PORT012   = "67"; // Failed to update port {0}
    final static public String PORT013   = "68"; // Primary port was changed to {0} from {1} 
    final static public String PORT014   = "69"; // Reset port {0}, port now denies access by default, services can be executed from the default list specified for the listener.
    final static public String PORT015   = "70"; // Access mode changed for port {0}
    final static public String PORT016   = "71"; // {0} added to allow list for port {1}.
    final static public String PORT017   = "72"; // {0} added to deny list for port {1}.
    final static public String PORT018   = "73"; // {0} added to allow access list for port {1}.
    final static public String PORT019   = "74"; // {0} added to deny access list for port {1}.
    final static public String PORT020   = "75"; // Failed to add {0} to port {1}
    /**
     * The PORT numbering jumps from 75 to 97 because 76 to 96 are taken by CERT and PASS codes.
     */
    final static public String PORT021   = "97"; // Host {0} added to global allow list.
    final static public String PORT022   = "98"; // Host {0} added to global deny list.
    final static public String PORT023   = "99"; //"Deleted host {0} from AllowList for {1}"
    final static public String PORT024   = "100"; // Deleted host {0} from DenyList for {1}
    final static public String PORT025   = "101"; // Modified AccessMode to DefaultDeny for {0}, deleted all entries from DenyList
    final static public String PORT026   = "102"; // Modified AccessMode to DefaultAllow for {0}, deleted all entries from AllowList
    final static public String PORT027   = "103"; // Modified AccessMode to DefaultAllow for {0}.
    final static public String PORT028   = "104"; // Modified AccessMode to DefaultDeny for {0}.
    final static public String CERT001   = "76"; // Specified certificate file does not exist
    final static public String CERT002   = "77"; // Specified certificate file is empty
    final static public String CERT003   = "78";       // Integration Server valid user {0} not found
    final static public String CERT004   = "79";       // Issuer DN was not provided, unable to delete mapping
    final static public String CERT005   = "80";       // Serial Number was not provided, unable to delete mapping
    final static public String CERT006   = "81";       // Delete certificate mapping failed for {0}. Reason {1}
    final static public String CERT007   = "82";       // Certificate is invalid
    final static public String CERT008   = "83"; // No mapping exists
    final static public String CERT009   = "84";       // Certificate file name not specified
    final static public String CERT010   = "85";       // Attempted to update a non-existent mapping entry failed. No mapping exists for {0} and {1}
    final static public String CERT011   = "86"; //"certificate map for {0} removed from store"
    final static public String CERT012   = "87"; // Unable to import certificate {0}, Error {1}
    final static public String CERT013   = "88"; // Imported certificate {0}, {1}, {2};
    final static public String CERT014   = "89";             // could not import certificate
    final static public String CERT015   = "90";                  // mapping for certificate {0} updated with user: {1} and usage: {2}
    final static public String CERT016   = "91";    
    /**
     * CERT017 takes 105 because 97 to 104 went to the PORT021 to PORT028 block. CERT016's 91 is
     * the last number before that jump.
     */
    final static public String CERT017   = "105"; // certificate {0} is already mapped to a user, hence it cannot be imported
    final static public String CERT018   = "106"; // Unable to add certificate mapping as user is null
    final static public String CERT019   = "107"; // Unable to add certificate mapping as certificate is null
    final static public String CERT020   = "108"; //"Added certificate mapping for user {0} and Issuer DN {1}"
    final static public String CERT021   = "109"; //"Failed to add certificate mapping. Reason: {0}"
    final static public String PASS001   = "92";  // "successfully removed password associated with alias {0}".
    final static public String PASS002   = "93";   //  "password removal failed for alias {0}. Reason: {1}".
    final static public String PASS003   = "94";       // "successfully stored password associated with alias {0}." 
    final static public String PASS004   = "95";      // "password store failed, alias {0}. Reason: {1}"
    final static public String PASS005   = "96";         // "password store failed, alias {0}. Password must be a WmSecureString"
    final static public String PKG001    = "116";         //unable to enable package, package is invalid
    final static public String PKG002    = "117";         //unable to enable package, manifest not found
    final static public String PKG003    = "118";         // enabled package {0}
    final static public String PKG004    = "119";         //"unable to disable package {0}: it is locked"
    final static public String PKG005    = "120";         // disabled package {0}
    final static public String PKG006    = "121";         // resumed package {0}
    final static public String PKG007    = "122";         // quiesced package {0}
    /**
     * From here on, each new code takes the next number after the highest in use. The run
     * continues from 126 through 270, interrupted only where a number is skipped.
     */
    final static public String AUTH040   = "126";      // Updated user background details for user {0}. Password set.
    final static public String AUTH041   = "127";      // Updated user background details for user {0}. Added user groups {1} and removed user groups {2}
    final static public String AUTH042   = "128";      // Updated the group {0} details. Added users {1}, removed users {2}.
    final static public String PORT029   = "129";      //Port {0} could not be added. It already exists.
    final static public String PORT030   = "130";      //Port {0} added successfully.
    final static public String PORT031   = "131";      // Port {0} could not be deleted. No such port exists.
    final static public String PORT032   = "132"; // Folder or service {0} removed from denied app access list for port {1}"
    final static public String PORT033   = "133";      // {0} could not be added to port {1}. It already exists.
    final static public String RSV001    = "134";      //edit remote server
    final static public String RSV002    = "135";      // add remote server
    final static public String RSV003    = "136";      //delete remote server
    final static public String WEP001    = "137";    // add web service end point    
    final static public String WEP002    = "138";    // edit web service end point
    final static public String WEP003    = "139";    // delete web service end point
    final static public String JDBC001   = "140"; //Updated JDBC Pool {0}
    final static public String JDBC002   = "141"; // Update failed for JDBC Pool {0}
    final static public String JDBC003   = "142";    // Delete successful for JDBC Pool {0}
    final static public String JDBC004   = "143"; //Delete failed for JDBC Pool {0}
    final static public String JDBC005   = "144";    // Added new JDBC Pool {0}
    final static public String JDBC006   = "145";    // "Creation of JDBC Pool {0} failed.  Reason {1}
    final static public String PORT034   = "146";      // Successfully created FTPS listener on port {0}.
    final static public String PORT035   = "147";      // Failed to create FTPS listener on port {0}. Reason {1}.
    final static public String CONF001   = "148";      // Updated IS configuration property {0}
    final static public String CONF002   = "149";      // Saved IS Configuration property {0} with a null/empty value
    final static public String AUTH043   = "150";     // invalid access: {0} {1} {2}
    final static public String AUTH044   = "151";     // successful login: {0} {1} {2}  
    final static public String CONF003   = "152";      //"Modified IS Configuration Property : {0}. The previous value was: {1} and the new value for this property is {2}
    final static public String CONF004   = "153";     //"Security Auditing is now Enabled"
    final static public String CONF005   = "154";     //"Security Auditing is now Disabled"
    final static public String AUTH045   = "155";      //"Updated ACL: {0} with newly allowed account: {1} and new denied account: {2}";
    final static public String SSL001    = "156";    // Opened SSL connection to endpoint
    final static public String SSL002    = "157";    // Error closing SSL connection: {0}
    final static public String SSL003    = "158";    // SSL connection error: {0}
    final static public String SSL004    = "159";    // Error in SSL setup: {0}
    final static public String SSL005    = "160";    // Error in SSL setup: Not all certificate fingerprints were loaded.
    final static public String SSL006    = "161";    // SSL listener restricted to 128 bit or better encryption: 
    final static public String SSL007    = "162";    // SSL cipher: {0} = {1} ({2} bit)
    final static public String SSL008    = "163";    // SSL listener loaded certificate authorities for listener {0}
    final static public String SSL009    = "164";    // SSL listener failed to load certificate authorities for listener {0}
    final static public String SSL010    = "165";    // SSL listener has requested peer certificate during SSL handshake.
    final static public String SSL011    = "166";    // Starting SSL handshake on port {0}
    final static public String SSL012    = "167";    // SSL handshake successfully finished on port {0}
    final static public String SSL013    = "168";    // Peer certificate chain is not present.  Closing the SSL connection on port {0}.
    final static public String SSL014    = "169";    // SSL handshake failed on port {0} because peer certificate is not in IS Certificate Map
    final static public String SSL015    = "170";    // Peer certificate chain is not trusted.  Closing the SSL connection on port {0}
    final static public String SSL016    = "171";    // SSL handshake failed on port {0}, transfer is terminated
    final static public String LDAP001   = "172"; //"Added Configured Server for URL {0}"
    final static public String LDAP002   = "173"; //"Deleted Configured Server for URL {0}"
    final static public String LDAP003   = "174"; //"Modified Configured Server for URL {0}"
    final static public String LDAP004   = "175"; //"Modified LDAPCacheSettings. Cache Size: from {0} to {1}"
    final static public String LDAP005   = "176"; //"Modified LDAPCacheSettings. Credentials time-to-live : from {0} to {1}"
    final static public String LDAP006   = "177"; //"Modified LDAPCacheSettings. Credentials cache expire time : from {0} to {1}"
    final static public String PORT036   = "178";      //"Edited listener {0}. Bind Address changed from {1} to {2}"
    final static public String PORT037   = "179";      //"Edited listener {0}. Package changed from {1} to {2}"
    final static public String PORT038   = "180";      //"Resuming listener: {0} on port {1}"
    final static public String PORT039   = "181";      //"Suspending listener: {0} on port {1}"
    final static public String PORT040   = "182";      //"{0} access denied for {1}."
    final static public String PORT041   = "183";      //"Starting HTTP(S) listener as proxy on port {0}"
    final static public String PORT042   = "184";      //"Increasing throttle delay for {0} listener on port {1} by {2}ms. Current delay is {3}ms."
    final static public String PORT043   = "185";      //"Decreasing throttle delay for {0} listener on port {1} by {2}ms. Current delay is {3}ms."
    /**
     * PORT044 uses 187, so 186 is not used by any constant in this class. A new code may take it
     * only if nothing else already relies on that key.
     */
    final static public String PORT044   = "187";      //"Setting throttle delay for {0} listener on port {1} to {2}ms."
    final static public String PORT045   = "188";      //"Increasing reverse invoke internal connections for {0} listener on port {1} by {2} Current max connections is {3}."
    final static public String PORT046   = "189";      //"Decreasing reverse invoke internal connections for {0} listener on port {1} by {2} Current max connections is {3}."
    final static public String PORT047   = "190";      //"Setting reverse invoke internal connections for {0} listener on port {1} to {2}."
    final static public String PORT048   = "191";      //"Unable to establish connection to server {0}:{1}, because {2}"
    final static public String PORT049   = "192";      //"Global: {0} deleted from allowed:
    final static public String PORT050   = "193";      //"Global: {0} deleted from denied:
    final static public String PORT051   = "194";      //"Modified AccessMode to DefaultAllow
    final static public String PORT052   = "195";      //"Modified AccessMode to DefaultDeny
    final static public String PORT053   = "196";      //"Access mode for port {0} changed to AllowByDefault. Port will be recreated."
    final static public String PORT054   = "197";      //"{0} removed from allow list for port {1}."
    final static public String PORT055   = "198";      //"{0} was not removed from port {1} as it is not in the list"
    final static public String SVC025    = "199";    //"deleted interface folder {0} from package {1}"
    final static public String SVC026    = "200";    //"deleted record {0} from package {1}"
    final static public String SVC027    = "201";    //"deleted schema {0} from package {1}"
    final static public String PORT056   = "202";      // Setting Private Thread Pool Priority to {0} for listener {1} 
    final static public String PORT057   = "203";      // Setting Private Thread Pool Max Threads to {0} for listener {1}
    final static public String PORT058   = "204";      // Setting Private Thread Pool Min Threads to {0} for listener {1}
    final static public String LDAP007   = "205";      //"modified the Provider type from {0} to {1}"
    final static public String PASS006   = "206";      //"All passwords reset in store"
    final static public String PASS007   = "207";      //"Could not reset all passwords in store. Reason: {0}.
    final static public String PASS008   = "208";      //"Master password expiration interval updated to {0}"
    final static public String PASS009   = "209";      //"Failed to update expiration time. Reason: {0}".
    final static public String PASS010   = "210";      //"Master Password updated."
    final static public String PASS011   = "211";      //"Could not update the Master password. Reason: {0}"
    final static public String PORT059   = "212";      //"Increasing Private Thread Pool Size {0} for listener {1}"
    final static public String PORT060   = "213";      //"Decreasing Private Thread Pool Size {0} for listener {1}"
    final static public String PORT061   = "214";      //"Setting Private Thread Pool Size to {0} for listener {1}"
    final static public String SVC028    = "215";      //"Set service cache expire time to {0} for service {1}"
    final static public String SVC029    = "216";      //"Created new Schema Folder {0} in package {1}"
    final static public String SVC030    = "217";      //"Created new Record Folder {0} in package {1}"
    final static public String SVC031    = "218";      //"Unable to create Folder {0} in package {1}. Reason: {2}"
    final static public String SVC032    = "219";      //"Unable to create schema {0} in package {1}. Reason: {2}"
    final static public String AUDIT001  = "220";      //"AllSuccessfulActions" 
    final static public String AUDIT002  = "221";      //"AuditAtStartup"
    final static public String AUDIT003  = "222";      //"DoNotAuditAtStartup"
    final static public String AUDIT004  = "223";      //"CategorySet"
    final static public String AUDIT005  = "224";      //"CategoryUnset"    
    final static public String AUTH046   = "225";     // Access exception thrown on Port {0}. Session ID {1} could be invalid or expired.
    final static public String AUTH047   = "226";     // Access exception thrown for user {0}. Session ID {1} could be invalid or expired.
    final static public String CERT022   = "227";      //  Refreshed trusted CA certificates cache, all certificates are available for use for outbound SSL.
    final static public String CONF006   = "228";      //Could not save proxy settings
    final static public String AUTH048   = "229";      //user {0} Access denied for service {1}
    final static public String AUTH049   = "230";      //directive {0} not allowed on port {1}. 
    final static public String AUTH050   = "231";      //No permissions to invoke service {0} on port {1}
    final static public String PORT062   = "232";      //Failed to start listener {0}: {1} 
    final static public String JDBC007   = "233";      //Associated JDBC Functional Alias {0} to Connection Pool {1} 
    final static public String JDBC008   = "234";      //Removed the association of JDBC Functional Alias {0} with Connection Pool {1} 
    final static public String SVC033    = "235";      //Changed the audit logging for service {0} to {1}"
    final static public String SVC034    = "236";      //Disabled auditing for service {0} 
    final static public String SVC035    = "237";      //Enabled auditing for service {0}" 
    final static public String SVC036    = "238";      //Enabled auditing for top level service {0} 
    final static public String PORT063   = "239";      //Internal listener could not be authenticated in the Reverse Gateway. Internal listener has been disabled. 
    final static public String PORT064   = "240";      //Internal Listener successfully authenticated in the Reverse Gateway 
    final static public String AUDIT006  = "241";      //FailureActions
    final static public String AUDIT007  = "242";      //AllSuccessfulOrFailureActions
    /**
     * In these patterns, a doubled single quote prints as one literal quote when the text is
     * formatted with java.text.MessageFormat. For example, "Keystore alias ''{0}'' created" with
     * "ks1" gives: Keystore alias 'ks1' created. A single quote on its own would start a quoted
     * section and stop {0} from being substituted.
     */
    final static public String KEYSTORE01  = "243"; // Created keystore ''{0}''.
    final static public String KEYSTORE02  = "244"; // Edited keystore ''{0}''.
    final static public String KEYSTORE03  = "245"; // Created truststore ''{0}''.
    final static public String KEYSTORE04  = "246"; // Edited truststore ''{0}''.
    final static public String KEYSTORE05  = "247"; // Deleted keystore ''{0}''.
    final static public String KEYSTORE06  = "248"; // Deleted truststore ''{0}''.
    final static public String KEYSTORE07  = "249"; // Could not delete keystore ''{0}''. Exception thrown:\n{1}
    final static public String KEYSTORE08  = "250"; // Could not delete truststore ''{0}''. Exception thrown:\n{1}
    final static public String KEYSTORE09  = "251"; // Reloaded keystore ''{0}''.
    final static public String KEYSTORE10  = "252"; // Reloaded truststore ''{0}''.
    final static public String KEYSTORE11  = "253"; // Could not reload keystore ''{0}''. Exception thrown:\n{1}
    final static public String KEYSTORE12  = "254"; // Reloaded truststore ''{0}'' with exception:\n{1}
    final static public String KEYSTORE13  = "255"; // Created keystore ''{0}'' with exception:\n{1}
    final static public String KEYSTORE14  = "256"; // Created truststore ''{0}'' with exception:\n{1}
    final static public String KEYSTORE15  = "257"; // Edited keystore ''{0}'' with exception:\n{1}
    final static public String KEYSTORE16  = "258"; // Edited truststore ''{0}'' with exception:\n{1}
    final static public String PROXYSVR01  = "259"; // {0} proxy server alias ''{1}'' enabled.
    final static public String PROXYSVR02  = "260"; // {0} proxy server alias ''{1}'' disabled.
    final static public String PROXYSVR03  = "261"; // {0} proxy server alias ''{1}'' created.
    final static public String PROXYSVR04  = "262"; // {0} proxy server alias ''{1}'' deleted.
    final static public String PROXYSVR05  = "263"; // {0} proxy server alias ''{1}'' edited.
    final static public String PROXYSVR06  = "264"; // {0} proxy server alias ''{1}'' set as default {2} proxy.
    /**
     * MESSAGING06 holds 270, the highest value in the class, so the next new code would be "271".
     */
    final static public String MESSAGING01 = "265"; // Modified IS Messaging configuration for ''{0}'' [enabled = {1}]
    final static public String MESSAGING02 = "266"; // Created IS Messaging connection alias ''{0}''
    final static public String MESSAGING03 = "267"; // Deleted IS Messaging connection alias ''{0}''
    final static public String MESSAGING04 = "268"; // Modified IS Messaging connection alias ''{0}''
    final static public String MESSAGING05 = "269"; // Enabled IS Messaging connection alias ''{0}''
    final static public String MESSAGING06 = "270"; // Disabled IS Messaging connection alias ''{0}''


    
    /**
     * This key is a word rather than a number. It sits in the same key space, so it must never
     * equal a numeric code's value.
     */
    public final static String SECURITY_ACTIONS_TO_AUDIT = "SECURITY_ACTIONS_TO_AUDIT";
    
    /**
     * Row format is {key, pattern}. The key must be one of the constant values above, and the
     * row's position does not matter, because lookup is by key. Placeholders {0}, {1} and {2}
     * refer to the arguments the caller passes when formatting, by position. A pattern may use
     * fewer of them than the caller supplies, or reuse one, and still format.
     */
    static final Object[][] contents = {
        {AUTH001, "Unable to add User(s) {0}. User already exists."},
        {AUTH003,  "Unable to add User(s) {0}. Username and password must be ASCII."},
        {AUTH005,  "Added User {0} to the list of Integration Server Users."},
        {AUTH006,  "Unable to delete the User. The 'username' parameter is required."},
        {AUTH007,  "Permission denied. Unable to delete user {0}"},
        {AUTH008,  "Unable to delete User {0}, no such User exists"},
        {AUTH010,  "Permission denied. Not allowed to modify user {0}"},
        {AUTH011,  "Successfully updated the details for User {0}. Associated groups {1} for the User, removed groups {2}"},
        {AUTH012,  "Unable to delete User Group {0}. This is a default User Group."},
        {AUTH013,  "No such group: {0} exists."},
        {AUTH014,  "Unable to delete group {0}"},
        {AUTH015,  "User Group {0} deleted."},
        {AUTH016,  "Not allowed to modify group {0}"},
        {AUTH017,   "Successfully updated the details for User Group {0}. Associated users {1} to this User group, deleted users {2} from this group"},
        {AUTH018,   "Integration Server user {0} is now {1}."},
        {AUTH019,  "Unable to save information to the acls.cnf config file"},
        {AUTH020,  "Unable to add ACL(s) {0}. It already exists."},
        {AUTH021,  "ACLS(s) {0} added successfully."},
        {AUTH022,  "Unable to add ACL(s){0}. It already exists."},
        {AUTH023,  "Unable to add User Group {0}. Reason is {1}"},
        {AUTH025,  "Deleted ACL {0} successfully."},
        {AUTH026,  "Changed info for ACL {0}"},
        {AUTH027,  "Changed server default access to Allow by default"},
        {AUTH028,  "Changed server default access to Deny by default"},
        {AUTH029,  "Changed server default access"},
        {AUTH030,  "Unable to add User {0}. Reason is {1}."},
        {AUTH031,  "User and group settings have been updated."},       
        {AUTH032,  "Change in the User Settings. Users {0} are now enabled and Users {1} are disabled"},         
        {AUTH033,  "Unable to disable the User account {0}.  No such account exists."},
        {AUTH034,  "Removed user(s) {0}from the list of Integration Server users."},                               
        {AUTH035,  "Could not remove User {0} as this is a default user."},                                                    
        {AUTH036, "Removed User Group(s) {0}."},
        {AUTH037, "Unable to remove User Group {0}. This is a default User Group."},
        {AUTH038, "Added User Group {0} to the Integration Server."},
        {AUTH039, "Unable to add the Group(s) {0}. It already exists."},
        {SVC001, "Created Flow Service {0} in package {1}."},
        {SVC002, "Created Java Service {0} in package {1}."},
        {SVC003, "Created Interface folder {0} in package {1}."},
        {SVC004, "Deleted Trigger {0} from package{1}."},
        {SVC005, "Deleted Service {0} from package {1}."},
        {SVC006, "Service ACL{0} was removed from package {1}."},
        {SVC007,  "Write ACL set to {0} for service {1} "},
        {SVC008,  "List  ACL set to {0} for service {1} "},
        {SVC009,  "Read  ACL set to {0} for service {1} "},
        {SVC010, "Execute ACL set to {0} for service {1} "},
        {SVC011, "Prefetch Activate disabled for service {0}"},
        {SVC012, "Unable to disable Prefetch Activate for service {0}"},
        {SVC013, "Prefetch level set to {0} for service {1}"},
        {SVC014, "Unable to set Prefetch level for service {0}. Reason is {1}"},
        {SVC015,   "Service Cache reset for node {0}"},
        {SVC016,   "Service Cache could not be reset for node {0}. Reason is {1} "},
        {SVC017,  "Check ACLs  internally attribute set to {0} for service {1}"},
        {SVC018,  "Service Cache is now disabled for service {0} "},
        {SVC019,  "Unable to disable Service Cache for service {0}. Reason is {1}"},
        {SVC020,  "Service Cache enabled for service {0}, cache expiration time set to {1}"},
        {SVC021, "Prefetch enabled for service {0}."},
        {SVC022, "Audit level for service {0} set to {1}."},
        {SVC023, "Created or loaded package {0}."},  
        {SVC024,  "Deleted or unloaded package {0}."},
        {PORT001, "Failed to add the listener, a package name must be provided"},
        {PORT002,  "Failed to add listener {0} . {1}"},
        {PORT003,  "Successfully added Listener {0}"},
        {PORT004,  "Only one diagnostic port can be defined. A diagnostic port already exists on {0}"},
        {PORT005,  "Listener {0}is the primary listener. It cannot be deleted."},
        {PORT006,  "Listener could not be deleted due to the following error: {1}"},
        {PORT007,  "Port {0} deleted successfully"},
        {PORT008,  "Listener {0} is the primary listener. It cannot be disabled."},
        {PORT009,  "Listener {0} is disabled"},
        {PORT010,  "Listener {0} is now enabled"},
        {PORT011,  "Listener {0} successfully updated. New values are {1}"},
        {PORT012, "Failed to update listener: {0}"},
        {PORT013,  "Primary Listener changed to {0} from {1}"},
        {PORT014,  "Port {0} is reset successfully. Port access set to Deny By Default, default allowed list of services enabled for the listener. "},
        {PORT015,  "Successfully changed access mode for port {0}"},
        {PORT016,  " Successfully added folder or service {0} to Allow List for Listener {1}"},
        {PORT017, "Successfully added folder or service {0} to Deny List for Listener{1}"},
        {PORT018, "Successfully added hosts {0} to Allow List for Listener {1}"},
        {PORT019,  "Successfully added hosts {0} to Deny List for Listener {1}"},
        {PORT020, "Unable to add service(s) {0} to the port{1}"},
        {PORT021, "Successfully added host {0} to Allow List for Global list"},
        {PORT022, "Successfully added host {0} to Deny List for Global list"},                                      
        {PORT023,  "Deleted the host(s){0} from the allowed list  for listener {1}"},
        {PORT024,  "Deleted the host(s){0} from the denied list  for listener {1}"},
        {PORT025,  "Changed the default access mode for the listener {0} to Deny By Default. Deleted all the entries from the deny list."},
        {PORT026,  "Changed the default access mode for the listener {0} to Allow By Default. Deleted all the entries from the allow list."},
        {PORT027,  "Changed the access mode for the listener {0} to Allow By Default. "},
        {PORT028,  "Changed the access mode for the listener {0} to Deny By Default."},
        {CERT001,  "Specified certificate file does not exist"},
        {CERT002,  "Specified certificate file is empty"},
        {CERT003,  "{0} is not a valid Integration Server User, hence the certificate mapping could not be updated"},
        {CERT004,  "Unable to delete Mapping. Issuer DN was not provided"},
        {CERT005,  "Unable to delete Mapping. Serial number was not provided"},
        {CERT006,  "Unable to delete certificate mapping {0}. Reason is {1}"},
        {CERT007, "data provided for certificate not in expected format"},
        {CERT008,  "No map entry exists for the specified information"},
        {CERT009,  "Certificate's file name is required"},
        {CERT010,  "Attempted to update a non-existent mapping entry failed. No mapping exists for {0} and {1}"},
        {CERT011, "Successfully removed mapping for certificate {0}"},
        {CERT012,  "Unable to import certificate {0}. Error encountered is {1}"},
        {CERT013,  "Successfully imported certificate for subject {0} signed by {1} with serial number {2};"},
        {CERT014,  "Unable to import certificate {0}. Error encountered"},
        {CERT015, "Successfully updated mapping for certificate {0}. The updated user is: {1} and usage is: {2}"},
        {CERT016, "Unable to update certificate mapping for User: {0} and cert {1}. Reason is {2}"},
        {CERT017, "certificate {0} is already mapped to a user.  It cannot be imported again."},
        {CERT018, "Unable to add certificate mapping as user is null."},
        {CERT019, "Unable to add certificate mapping as certificate is null."},
        {CERT020, "Successfully added certificate mapping for user {0} and Issuer DN {1}"},
        {CERT021, "Unable to add certificate mapping. Reason is: {0}."},
        {PASS001, "Password for {0} removed successfully"},
        {PASS002,  "Unable to remove Password for {0}. Reason is {1}"},
        {PASS003,  "Password stored for {0}."},
        {PASS004,  "Unable to store password for {0}. Reason is {1}"},
        {PASS005,  "Unable to store password for {0}. Password input must be WmSecureString"},
        {PKG001,  "Unable not enable package {0}, the package is not valid"},
        {PKG002,  "Unable not enable package {0}, package manifest information is not available for this package name"},
        {PKG003,  "Enabled package {0} successfully."},
        {PKG004,  "Unable to disable package {0}. It might be locked by another other process"},
        {PKG005,  "Disabled package {0} successfully."},
        {PKG006,  "Package {0} is now resumed. Access to the package is now restored"},
        {PKG007,  "Package {0} is now quiesced. Access to the package is temporarily disabled."},
        {AUTH040,  "Modified user settings. Password set for user {0}."},
        {AUTH041,  "Modified user settings for user {0}. Added userGroups {1} and removed usergroups {2}."},
        {AUTH042,  "Modified group settings for group {0}. Added users {1} and removed users {2}."},
        {PORT029,  "Unable to add port {0}. It already exists."},
        {PORT030,  "Port {0} added successfully."},
        {PORT031,  "Port {0} could not be deleted. No such port exists."},
        {PORT032,  "Deleted folder or service {0} from the deny list for Port {1}."},
        {PORT033,  "Unable to add folder or service {0} to the list for Port {1}. It exists in the list."},
        {RSV001, "Edited remote server alias {0}. Remote server values are {1}"},
        {RSV002, "Added remote server alias {0}. Remote server values are {1}"},
        {RSV003, "Deleted remote server alias {0}."},
        {WEP001, "Added Web service endpoint {0}."},
        {WEP002, "Edited Web service endpoint {0}. The transport info is {1} and message info is {2}"},
        {WEP003, "Deleted Web Service endpoint {0}."},
        {JDBC001, "Modified JDBC Connection pool alias {0}. The modified pool configuration is {1}."},
        {JDBC002, "Could not modify JDBC Connection pool with alias {0}. Reason is {1}"},
        {JDBC003, "Removed JDBC Connection pool alias {0}."},
        {JDBC004, "Could not remove JDBC Connection pool alias {0}. Reason is {1}"},
        {JDBC005, "Added JDBC Connection pool alias {0}. The added pool configuration is {1}"},
        {JDBC006, "Could not add JDBC Connection pool alias {0}. Reason is {1}"},
        {PORT034, "Successfully created FTPS Listener on port {0}."},
        {PORT035, "Unable to create FTPS Listener on port {0}. Reason is {1}"},
        {CONF001, "Saved Config Property {0}. Updated value for this property is {1}"},
        {CONF002, "Saved Config Property {0}. Updated value for this property is null/empty value."},
        {AUTH043, "Invalid Access to the Integration Server. Access denied for user {0} on port {1} from {2}"},
        {AUTH044, "Successful login to the Integration Server for user {0} on port {1} from {2}"},
        {CONF003, "Modified Config Property {0}. The previous value was: {1} and the new value for this property is: {2}"},
        {CONF004, "Security Auditing is now Enabled."},
        {CONF005, "Security Auditing is now Disabled."},
        {AUTH045, "ACL {0} modified successfully. The Allowed List is modified to {1} and Deny list is modified to {2}"},
        {SSL001, "Opened SSL connection to endpoint"},
        {SSL002, "Error closing SSL connection. {0}"},   
        {SSL003, "SSL Connection error: {0}"},   
        {SSL004, "Error in SSL setup: {0}"},     
        {SSL005, "Error in SSL setup: Not all certificate fingerprints were loaded"},
        {SSL006, "SSL listener restricted to 128 bit or better encryption: "},     
        {SSL007, "SSL Cipher {0} = {1} ({2} bit)"},   
        {SSL008, "SSL Listener loaded certificate authorities for Listener {0}"},     
        {SSL009, "SSL Listener failed to load certificate authorities for Listener {0}"},    
        {SSL010, "SSL Listener has requested peer certificate during SSL handshake."},    
        {SSL011, "Starting SSL handshake on port {0}"},
        {SSL012, "SSL handshake successfully finished on port {0}"},   
        {SSL013, "Peer certificate chain is not present. Closing the SSL connection on port {0}."},    
        {SSL014, "SSL handshake failed on port {0} because peer certificate is not in IS Certificate Map, transfer is terminated"},    
        {SSL015, "Peer certificate chain is not trusted. Closing the SSL connection on port {0}."},    
        {SSL016, "SSL handshake failed on port {0}, transfer is terminated"}, 
        {LDAP001, " Added Configured server for URL: {0}. The LDAP settings for this URL are {1}"},  
        {LDAP002,  " Deleted Configured server for URL: {0} "},
        {LDAP003, " Modified Configured server for URL {0}. The updated settings are {1}"}, 
        {LDAP004,  " Modified LDAP Cache size from {0} to {1}"},   
        {LDAP005, " Modified LDAP Credential time-to-live from {0} to {1}"}, 
        {LDAP006, " Modified LDAP Cache credentials expire time from {0} to {1}"}, 
        {PORT036, " Listener {0} edited. Bind Address changed from {1} to {2}"},
        {PORT037, " Listener {0} edited. Package changed from {1} to {2}"},    
        {PORT038, "Resuming {0} Listener on port {1}"},   
        {PORT039,  "Suspending {0} Listener on port {1}"},
        {PORT040,  "{0} Access denied. Connection disallowed {1}"},
        {PORT041, "Starting HTTP(S) Listener as proxy on port {0}"},
        {PORT042, "Increasing throttle delay for {0} Listener on port {1} by {2}ms, current delay of {3}ms."}, 
        {PORT043, "Decreasing throttle delay for {0} Listener on port {1} by {2}ms, current delay of {3}ms."}, 
        {PORT044,  "Set throttle delay for {0} Listener on port {1} to {2}ms."},
        {PORT045,  "Increasing reverse invoke internal connections for {0} Listener on port {1} by {2}, current max connections {3}."},
        {PORT046, "Decreasing reverse invoke internal connections for {0} Listener on port {1} by {2}, current max connections {3}."}, 
        {PORT047, "Set reverse invoke internal connections for {0} Listener on port {1} to {2}."},    
        {PORT048, "Unable to establish connection to the Reverse Invoke server {0}:{1}, Exception --> {2}."}, 
        {PORT049,  "Successfully deleted Host(s) {0} from Allow List for Global IP Access List"},    
        {PORT050, "Successfully deleted Host(s) {0} from Deny List for Global IP Access List"}, 
        {PORT051, "Successfully changed the Global IP access restrictions to Allow by Default"},  
        {PORT052, "Successfully changed the Global IP access restrictions to Deny by Default"},  
        {PORT053, "Changed the Access Mode to Allow by Default for Port {0}. Port will be recreated."}, 
        {PORT054, "Deleted Folder or Service {0} from the Allowed list for Port {1}."}, 
        {PORT055, "Unable to delete Folder or Service {0} from the list for Port {1} as it's not there in the list."},  
        {SVC025, "Deleted interface folder {0} from package {1}."},
        {SVC026, "Deleted record {0} from package {1}."},
        {SVC027, "Deleted schema {0} from package {1}."},
        {PORT056,  "Setting Private Thread Pool Priority to {0} for Listener {1}"},   
        {PORT057,  "Setting Private Thread Max threads to {0} for Listener {1}"},
        {PORT058,  "Setting Private Thread Min threads to {0} for Listener {1}"},
        {LDAP007, "LDAP Configuration modified. Provider set from {0} to {1}"},   
        {PASS006, "All passwords have been reset in the store."},  
        {PASS007, "Could not reset all passwords in the store. Reason is {0}"},  
        {PASS008, "Master password expiration interval updated to {0}"},  
        {PASS009, "Failed to update expiration interval. Reason is {0}"},  
        {PASS010, "Master Password updated."},  
        {PASS011, "Could not update the Master password. Reason is {0}"}, 
        {PORT059, "Increasing Private Thread Pool Size by {0} for Listener {1}."}, 
        {PORT060, "Decreasing Private Thread Pool Size by {0} for Listener {1}."}, 
        {PORT061, "Private Max Thread Pool Size set to {0} for Listener {1}."}, 
        {SVC028, "Service Cache expire time set to {0} for service {1}."},               
        {SVC029, "Created Schema {0} in package {1}."},
        {SVC030, "Created Record {0} in package {1}."},             
        {SVC031, "Could not create Folder {0} in package {1}. Reason is {2}"},
        {SVC032, "Could not create Schema {0} in package {1}. Reason is {2}"}, 
        {AUDIT001, "Security Auditing configuration modified to audit all Successful actions"}, 
        {AUDIT002, "Security Auditing configuration modified to audit all startup actions"}, 
        {AUDIT003, "Security Auditing configuration modified to not audit startup actions"}, 
        {AUDIT004, "Security Auditing configuration modified to audit actions related to {0}"}, 
        {AUDIT005, "Security Auditing configuration modified to not audit actions related to {0}"},    
        {AUTH046, "Access exception thrown on Port {0}. Session ID {1} could be invalid or expired"},         
        {AUTH047, "Access exception thrown for User {0} on Port {0}. Session ID {1} could be invalid or expired"},        
        {CERT022, "Refreshed trusted CA Certificates Cache, all the certificates are available for outbound SSL processing."},  
        {CONF006, "Could not save Proxy settings. Exception thrown is {0}"},
        {AUTH048, "Access Denied. User {0} does not have permissions to invoke service:{1}"},
        {AUTH049, "Access forbidden. The directive {0} is not allowed on port {1}."}, 
        {AUTH050, "Access Denied. No permissions to invoke service {0} on Port {1}."}, 
        {PORT062, "Failed to start listener {0} . {1}"},                                 
        {JDBC007, "Associated JDBC Functonal alias {0} to connection pool {1}"},
        {JDBC008,  "Removed the association of JDBC Functonal alias {0} with connection pool {1}"},
        {SVC033,  "Auditing settings changed for service {0}. Audit logging changed to {1}"}, 
        {SVC034, "Auditing settings changed for service {0}. Audit is disabled for this service"}, 
        {SVC035,  "Auditing settings changed for service {0}. Audit is enabled for this service"},
        {SVC036, "Auditing settings changed for service {0}. Audit enabled if top level servie only"},
        {PORT063, "Internal Server was not authenticated on the Reverse Gateway. Internal Server port has been disabled."},                         
        {PORT064, "Internal Server successfully authenticated to the Reverse Gateway."},      
        {AUDIT006, "Security Auditing configuration modified to audit all Failure actions"}, 
        {AUDIT007, "Security Auditing configuration modified to audit all Successful or Failure actions"}, 
        {KEYSTORE01, "Keystore alias ''{0}'' created"},
        {KEYSTORE02, "Keystore alias ''{0}'' edited"},
        {KEYSTORE03, "Truststore alias ''{0}'' created"},
        {KEYSTORE04, "Truststore alias ''{0}'' edited"},
        {KEYSTORE05, "Keystore alias ''{0}'' deleted"},
        {KEYSTORE06, "Truststore alias ''{0}'' deleted"},
        {KEYSTORE07, "Error in deleting Keystore alias ''{0}'': {1}"},
        {KEYSTORE08, "Error in deleting Truststore alias ''{0}'': {1}"},
        {KEYSTORE09, "Keystore alias ''{0}'' reloaded"},
        {KEYSTORE10, "Truststore alias ''{0}'' reloaded"},
        {KEYSTORE11, "Error in reloading Keystore alias ''{0}'': {1}"},
        {KEYSTORE12, "Truststore alias ''{0}'' reloaded with exception: {1}"},
        {KEYSTORE13, "Keystore alias ''{0}'' created with exception: {1}"},
        {KEYSTORE14, "Truststore alias ''{0}'' created with exception: {1}"},
        {KEYSTORE15, "Keystore alias ''{0}'' edited with exception: {1}"},
        {KEYSTORE16, "Truststore alias ''{0}'' edited with exception: {1}"},
        {PROXYSVR01, "{0} Proxy server alias ''{1}'' enabled."},
        {PROXYSVR02, "{0} Proxy server alias ''{1}'' disabled."},
        {PROXYSVR03, "{0} Proxy server alias ''{1}'' created"},
        {PROXYSVR04, "{0} Proxy server alias ''{1}'' deleted"},
        {PROXYSVR05, "{0} Proxy server alias ''{1}'' edited"},
        {PROXYSVR06, "{0} Proxy server alias ''{1}'' set as default {2} proxy."},
        {MESSAGING01, "Modified IS-Broker configuration for ''{0}'' [enabled = {1}]"},
        {MESSAGING02, "Created IS-JMS connection alias ''{0}''"},
        {MESSAGING03, "Deleted IS-JMS connection alias ''{0}''"},
        {MESSAGING04, "Modified IS-JMS connection alias ''{0}''"},
        {MESSAGING05, "Enabled IS-JMS connection alias ''{0}''"},
        {MESSAGING06, "Disabled IS-JMS connection alias ''{0}''"},
        {SECURITY_ACTIONS_TO_AUDIT, "Authentication,Authorization,Certificates,Configuration,JDBC Pools,Keystore,Packages,Passwords,Ports,Proxy Servers,Remote Servers,Services,SSL,Web Services"}
    };
    
    /**
     * ListResourceBundle calls this when a key is first looked up and copies the rows into its own
     * lookup table. Editing contents after that first lookup does not change what getString
     * returns from an already loaded bundle.
     */
    @Override
    protected Object[][] getContents() 
    {
        // This returns the shared static array itself, not a copy. Any caller that changes its
        // rows changes them for every other user of this class.
        return contents;
    }
}
