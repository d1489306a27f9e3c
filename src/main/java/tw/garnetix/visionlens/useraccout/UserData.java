/*
 * Plain holder of member profile strings; the package-private fields default to null.
 */
package tw.garnetix.visionlens.useraccout;

public class UserData {
	String member_uid;
	String member_name;
	String member_e_mail;
	String member_city;
	String member_zip;
	String member_address;
	String member_tel_m;
	String member_cell;
	String auth_status;
}
