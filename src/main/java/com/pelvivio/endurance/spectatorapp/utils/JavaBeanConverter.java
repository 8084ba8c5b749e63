/*
 * Converts objects between types by serializing them to JSON with Gson and parsing the JSON back
 * as the target type, so only fields Gson writes and reads carry over. Every method catches any
 * exception, prints its stack trace and returns null instead of throwing.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import com.pelvivio.endurance.spectatorapp.model.Friend;
import com.pelvivio.endurance.spectatorapp.model.Participant;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaBeanConverter {
  /**
   * Because the values are typed as Object, Gson parses JSON numbers as Double and nested objects
   * as maps, so an int field holding 3 comes back as 3.0.
   */
  public static List<Map<String,Object>> convertToMapList(List<Object> origin) {
    List<Map<String,Object>> result = null;
    try {
      Gson gson = new Gson();
      String json = gson.toJson(origin);

      Type type = new TypeToken<ArrayList<HashMap<String,Object>>>(){}.getType();
      result = gson.fromJson(json, type);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  public static Map<String,Object> convertToMap(Object origin) {
    Map<String,Object> result = null;
    try {
      Gson gson = new Gson();
      String json = gson.toJson(origin);

      Type type = new TypeToken<HashMap<String,Object>>(){}.getType();
      result = gson.fromJson(json, type);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Wraps the parsed entity with the Participant constructor; a failure while parsing or inside
   * that constructor yields null.
   */
  public static Participant convertToParticipant(Object origin) {
    Participant result = null;
    try {
      Gson gson = new Gson();
      String json = gson.toJson(origin);

      ParticipantEntity entity = gson.fromJson(json, ParticipantEntity.class);
      result = new Participant(entity);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Works like convertToParticipant, producing a FriendEntity wrapped by the Friend constructor.
   */
  public static Friend convertToFriend(Object origin) {
    Friend result = null;
    try {
      Gson gson = new Gson();
      String json = gson.toJson(origin);

      FriendEntity entity = gson.fromJson(json, FriendEntity.class);
      result = new Friend(entity);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Map keys become JSON field names, so they must match the names Gson uses for the fields of
   * classOf.
   */
  public static <T> T convertToBean(Map mapInstance, Class<T> classOf) {
    T result = null;
    try {
      Gson gson = new Gson();
      String json = gson.toJson(mapInstance);

      result = gson.fromJson(json, classOf);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }
}
