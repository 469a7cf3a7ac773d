package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Per-device novelty marks for the book list. */
final class TheatreUpdateState {
 /**
  * Appended after " · " to a row's status and subtitle.
  */
 private static final String NEW="Новое",UPDATED="Обновлено",NEWER="Новая версия";
 /**
  * Keys are "opened:<book>" for the newest version opened and "updated:<book>" for the newest
  * installed update not yet opened.
  */
 private final SharedPreferences state;
 /**
  * Marks are stored per device, so they are not shared with other installs.
  */
 TheatreUpdateState(Context c){state=c.getSharedPreferences("theatre-editions",Context.MODE_PRIVATE);}
 /** Record that this edition has been opened by the reader.
  * @param book stable identity. @param version opened version. Clears the update mark when it is for the same or an older version. */
 void opened(String book,String version){synchronized(state){String seen=state.getString("opened:"+book,"");SharedPreferences.Editor e=state.edit();if(seen.isEmpty()||TheatreLibrary.compareVersion(version,seen)>0)e.putString("opened:"+book,version);String updated=state.getString("updated:"+book,"");if(!updated.isEmpty()&&TheatreLibrary.compareVersion(version,updated)>=0)e.remove("updated:"+book);e.commit();}}
 /** Record an installed update mark.
  * @param book stable identity. @param version newly installed version. Only newer versions replace the stored mark. */
 void installed(String book,String version){synchronized(state){String old=state.getString("updated:"+book,"");if(old.isEmpty()||TheatreLibrary.compareVersion(version,old)>0)state.edit().putString("updated:"+book,version).commit();}}
 /** Novelty label. @param book stable id. @param version current version. @param opened base version used when the book was never opened. */
 synchronized String label(String book,String version,String opened){if(version.equals(state.getString("updated:"+book,"")))return UPDATED;String seen=state.getString("opened:"+book,"");if(!seen.isEmpty())return TheatreLibrary.compareVersion(version,seen)>0?NEWER:"";return opened.isEmpty()||TheatreLibrary.compareVersion(version,opened)<=0?NEW:NEWER;}
 /** Adds novelty labels to a book row in place. @param row row to update. @param opened base version used when the book was never opened. */
 JSONObject decorate(JSONObject row,String opened)throws Exception{String id=row.getString("id"),version=row.optString("novelty_version",row.optString("version")),label=label(id,version,opened),base=row.optString("base_status",row.optString("status"));return row.put("base_status",base).put("novelty_label",label).put("status",base+(label.isEmpty()?"":" · "+label)).put("subtitle",row.optString("version")+(label.isEmpty()?"":" · "+label));}
}
