/*
 * Keeps one shared User per id, guarded by locking on the map. Users are filled from JSON in
 * place, so every holder of a reference sees the update.
 */
package com.brivodor.cast.Models;

import com.brivodor.cast.Helpers.AuthCredentialCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCache {
    protected static Map<String,User> userCache = new HashMap<>();


    public static User getUser(String id) {
        synchronized (userCache){
            return userCache.get(id);
        }
    }

    /**
     * An existing user is returned unchanged; fullName is used only for a new one.
     */
    public static User getOrCreate(String id, String fullName) {
        synchronized (userCache) {
            User user = getUser(id);
            if (user==null) {
                user = new User(id);
                user.setFullName(fullName);
                cacheUser(user);
            }
            return user;
        }
    }

    protected static void cacheUser(User user){
        synchronized (userCache) {
            userCache.put(user.getId(), user);
        }
    }

    /**
     * Finds or creates the user under the map lock, then writes fields under the user's own lock.
     * fullName and profilePhotoId are required. If one is missing, the call throws after a new
     * user has already been cached with just its id.
     */
    public static User fromJSON(JSONObject userJSON) throws JSONException {
        User user;
        synchronized (userCache){
            user = getUser(userJSON.getString("id"));
            if (user == null) {
                user = new User(userJSON.getString("id"));
                cacheUser(user);
            }
        }
        synchronized (user) {
            user.setFullName(userJSON.getString("fullName"));
            user.setProfilePhotoId(userJSON.getString("profilePhotoId"));
            if (userJSON.has("accountCreatedAt")) {
                user.setAccountCreatedAt(userJSON.getString("accountCreatedAt"));
            }

            return user;
        }
    }

    /**
     * Null when the active user id has not been cached yet.
     */
    public static User getActiveUser() {
        return getUser(AuthCredentialCache.getActiveUserId());
    }
}
