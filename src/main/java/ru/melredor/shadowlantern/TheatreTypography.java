/*
 * Loads one language's typography from a package, then breaks a caption cue into centered two-line
 * pages for a TextView. Along the way it picks one face per declared font, maps text roles to
 * those fonts, and preloads drop-cap specs and their light and dark artwork. When large mode is
 * on, pages first strips the paragraph's initial letter and attaches a leading-margin span that
 * draws it as a one- or two-line drop cap. The last page list is cached, and pageAt turns a
 * playback position into an index into that list.
 */
package ru.melredor.shadowlantern;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TheatreTypography {
 private final File root;
 /**
  * Role-to-font-id map for the chosen language; null when the package has none, which makes role
  * fall back to serif.
  */
 private final JSONObject roles;
 private final Map<String,Typeface> fonts = new HashMap<>();
 /**
  * Keyed by the package-relative image path, so an image named by several initials is decoded only
  * once.
  */
 private final Map<String,Bitmap> images = new HashMap<>();
 /**
  * Only initials whose language matches, case-insensitively, keyed by paragraph id; a later entry
  * with the same id replaces an earlier one.
  */
 private final Map<String,JSONObject> initials = new HashMap<>();
 /**
  * Cache key for pages: the cue object compared by identity, content width, line height, drop-cap
  * flag and dark flag.
  */
 private TheatreCaptions.Cue active; private int activeWidth,activeLineHeight; private boolean activeInitial,activeDark;
 private List<CharSequence> pages = Collections.emptyList();
 /**
  * A face or bitmap that fails to load is skipped silently, so a missing font or image only
  * disables the feature that needs it.
  */
 TheatreTypography(TheatrePackage p,String language){root=p.directory;JSONObject fr=p.typography.optJSONObject("font_roles");roles=fr==null?null:fr.optJSONObject(language);JSONArray fs=p.typography.optJSONArray("fonts");for(int i=0;fs!=null&&i<fs.length();i++){JSONObject f=fs.optJSONObject(i);if(f==null)continue;JSONArray fa=f.optJSONArray("faces");JSONObject best=null;int score=Integer.MAX_VALUE;
 // Scores each face by its distance from regular upright: weight 700 upright scores 300 and beats
 // weight 400 italic at 500; on a tie the earlier face wins.
 for(int j=0;fa!=null&&j<fa.length();j++){JSONObject face=fa.optJSONObject(j);if(face==null)continue;int s=Math.abs(400-face.optInt("weight",400))+(face.optString("style").equals("italic")?500:0);if(s<score){score=s;best=face;}}
 if(best!=null){try{Typeface t=new Typeface.Builder(TheatrePackage.child(root,best.getString("path"))).setWeight(best.optInt("weight",400)).setItalic(best.optString("style").equals("italic")).build();if(t!=null)fonts.put(f.getString("id"),t);}catch(Exception ignored){}}
 } JSONArray ins=p.typography.optJSONArray("initials");for(int i=0;ins!=null&&i<ins.length();i++){JSONObject g=ins.optJSONObject(i);if(g==null||!language.equalsIgnoreCase(g.optString("language")))continue;initials.put(g.optString("paragraph_id"),g);for(String key:new String[]{g.optString("on_light"),g.optString("on_dark")}){if(!key.isEmpty()&&!images.containsKey(key))try{Bitmap b=BitmapFactory.decodeFile(TheatrePackage.child(root,key).getPath());if(b!=null)images.put(key,b);}catch(Exception ignored){}}}}
 /**
  * The role font is used only when readability is requested and the role resolves to a loaded
  * font; every other case yields the platform serif.
  */
 Typeface role(String role,boolean readability){Typeface t=readability&&roles!=null?fonts.get(roles.optString(role)):null;return t!=null?t:Typeface.SERIF;}
 /**
  * Linear mapping clamped to the valid range: a cue from 1000 to 5000 with 4 pages gives position
  * 3000 → 2000*4/4000 = page 2; earlier positions give 0, later ones give total-1, and a
  * zero-length cue is treated as length 1.
  */
 static int pageAt(TheatreCaptions.Cue c,long position,int total){return(int)Math.min(total-1,(double)Math.max(0,position-c.start)*total/Math.max(1,c.end-c.start));}
 /**
  * A width below 1 means the view is not laid out yet, so the whole text comes back as a single
  * page and nothing is cached.
  */
 List<CharSequence> pages(TheatreCaptions.Cue c,TextView view,boolean large,boolean dark){if(c==null)return Collections.emptyList();int w=view.getWidth()-view.getPaddingLeft()-view.getPaddingRight();if(w<1)return Collections.singletonList(c.text);int h=view.getLineHeight();if(active!=c||activeWidth!=w||activeLineHeight!=h||activeInitial!=large||activeDark!=dark){active=c;activeWidth=w;activeLineHeight=h;activeInitial=large;activeDark=dark;pages=splitLines(large?decorate(c,view,w,dark):c.text,view,w,2);}return pages;}
 static List<CharSequence> splitLines(CharSequence text,TextView view,int width,int lines){if(width<1)return Collections.singletonList(text);StaticLayout layout=StaticLayout.Builder.obtain(text,0,text.length(),view.getPaint(),width).setAlignment(Layout.Alignment.ALIGN_CENTER).build();List<CharSequence> out=new ArrayList<>();for(int i=0;i<layout.getLineCount();i+=lines){int a=layout.getLineStart(i),b=layout.getLineEnd(Math.min(i+lines-1,layout.getLineCount()-1));out.add(i==0?text.subSequence(a,b):text.subSequence(a,b).toString().trim());}return out;}
 /** Replaces the paragraph's initial grapheme with a drop-cap margin span when it fits; otherwise returns the plain text. */
 private CharSequence decorate(TheatreCaptions.Cue c,TextView view,int width,boolean dark){JSONObject g=initials.get(c.paragraph);if(g==null)return c.text;String letter=g.optString("grapheme");int index=g.optInt("start")-c.paragraphOffset;if(index<0||index>=c.text.codePointCount(0,c.text.length())||letter.isEmpty())return c.text;int start=c.text.offsetByCodePoints(0,index);if(!c.text.startsWith(letter,start))return c.text;int rows=g.optInt("lines",1)>1?2:1,height=view.getLineHeight()*rows,gap=Math.max(0,(int)(view.getTextSize()*g.optDouble("gap_em",0.2))),weight=0;Typeface font=fonts.get(g.optString("font_id"));Drawable drawable=null;if("image".equals(g.optString("kind"))){Bitmap b=images.get(g.optString(dark?"on_dark":"on_light"));if(b==null)return c.text;weight=Math.round(height*(float)b.getWidth()/b.getHeight());drawable=new BitmapDrawable(view.getResources(),b);}else{if(font==null)return c.text;TextPaint paint=new TextPaint(view.getPaint());paint.setTypeface(font);paint.setTextSize(height*.78f);weight=(int)Math.ceil(paint.measureText(letter));}if(weight+gap>width/4)return c.text;SpannableString text=new SpannableString(c.text.substring(0,start)+c.text.substring(start+letter.length()));if(text.length()==0)return c.text;text.setSpan(new Initial(drawable,font,letter,rows,weight,height,gap),0,text.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);return text;} private static final class Initial implements LeadingMarginSpan.LeadingMarginSpan2{private final Drawable art;private final Typeface font;private final String letter;private final int lines,height,margin;Initial(Drawable art,Typeface font,String letter,int lines,int width,int height,int gap){this.art=art;this.font=font;this.letter=letter;this.lines=lines;this.height=height;margin=width+gap;if(art!=null)art.setBounds(0,0,width,height);}public int getLeadingMargin(boolean first){return first?margin:0;}public int getLeadingMarginLineCount(){return lines;}public void drawLeadingMargin(Canvas canvas,Paint paint,int x,int direction,int top,int baseline,int bottom,CharSequence text,int start,int end,boolean first,Layout layout){if(!first)return;int save=canvas.save();canvas.translate(direction>0?x:x-margin,top);if(art!=null)art.draw(canvas);else{Paint letterPaint=new Paint(paint);letterPaint.setTypeface(font);letterPaint.setTextSize(height*.78f);canvas.drawText(letter,0,-letterPaint.ascent(),letterPaint);}canvas.restoreToCount(save);}}
}
