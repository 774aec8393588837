/*
 * Holds one user's profile fields with a getter and setter for each. No value is checked or
 * converted, so whatever a caller or the database sets is returned as it is. Sex and age are kept
 * as strings even though the defaults hold digits. Point, lat and lng are primitives.
 */
package mibelio.chatapplib.data;

/**
 * A user's profile as stored at APPBASENAME/profiles/&lt;id&gt;. The database writes it through its
 * getters and reads it back through the empty constructor and the setters.
 */
public class Profile {
    private String id;
    private String name;
    private String profileID;
    private String sex;
    private String age;
    private String place;
    private String profile;
    private int point;
    private double lat;
    private double lng;

    /**
     * Leaves the strings null and the numbers at 0 until the setters run.
     */
    public Profile() {
    }

    /**
     * A profile with the same defaults as Preferences.
     */
    public Profile(String id) {
        // Chains to the full constructor, so point starts at 0 and both coordinates at -1.0.
        this(id, "(*_*)", "", "1", "20", "", "", 0, -1.0, -1.0);
    }

    /**
     * Copies each argument as given; nothing here checks ranges or nulls.
     */
    public Profile(String id, String name, String profileID, String sex, String age, String place, String profile,
                   int point, double lat, double lng) {
        this.id = id;
        this.name = name;
        this.profileID = profileID;
        this.sex = sex;
        this.age = age;
        this.place = place;
        this.profile = profile;
        this.point = point;
        this.lat = lat;
        this.lng = lng;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileID() {
        return profileID;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
