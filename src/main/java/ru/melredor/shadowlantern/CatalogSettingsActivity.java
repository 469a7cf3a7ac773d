/*
 * Shows and edits the catalog and rubric settings for one content kind (film, slides or theatre),
 * stored in the SharedPreferences that CatalogScope.forKind returns. show() builds the main page
 * from option rows. Each row either writes a value and calls show() again, or opens a subpage
 * method that redraws through page() with subpage set, so Back returns to the main page. Rubric
 * names are turned into ids through Rubrics.Index before they are saved. While the activity is
 * resumed, a status runnable is registered with CatalogUpdates to keep the status line current.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CatalogSettingsActivity extends ProtectedSettingsActivity {
    private String kind;
    private boolean subpage;
    private boolean theatre;
    private TextView catalogStatus;
    private SharedPreferences prefs;
    /**
     * Guarded because catalogStatus is only assigned in show(). On subpages it still refers to the
     * main page's TextView, so updates go to a view that is no longer shown.
     */
    private final Runnable updateStatus=()->{if(catalogStatus!=null)catalogStatus.setText(UiTexts.text(this,CatalogUpdates.get(this).status()));};
    private Rubrics.Index rubrics(){return CatalogScope.rubrics(prefs);}
    private String rubricText(String id){return CatalogResources.get(this).rubricTitle(kind,id,id);} 
    /**
     * Stores ids, not names. The LinkedHashSet keeps iteration order and merges names that map to
     * the same id.
     */
    private Set<String> rubricIds(Collection<String> names){Set<String> result=new LinkedHashSet<>();for(String name:names)result.add(rubrics().id(name));return result;}
    /**
     * Registration is paired with forget() in onPause. Running once at once refreshes any status
     * change missed while paused.
     */
    @Override protected void onResume(){super.onResume();CatalogUpdates.get(this).observe(updateStatus);updateStatus.run();}
    @Override protected void onPause(){CatalogUpdates.get(this).forget(updateStatus);super.onPause();}
    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        kind=getIntent().getStringExtra("contentKind");
        // Falls back to "film" when the launching intent carries no contentKind extra.
        if(kind==null)kind="film";
        prefs=CatalogScope.forKind(this,kind);
        theatre="theatre".equals(kind);
        show();
    }
    private void show(){
        subpage=false;
        page("Каталоги и рубрики",MediaNavigation.title(kind));
        // Only film and slides get kind tabs, and changeKind switches the preferences set without
        // leaving the activity.
        if(!theatre){
            LinearLayout tabs=new LinearLayout(this);rows.addView(tabs);
            MediaNavigation.collectionTab(this,tabs,"Диафильмы",kind.equals("film"),()->changeKind("film"));
            MediaNavigation.collectionTab(this,tabs,"Слайды",kind.equals("slides"),()->changeKind("slides"));
        }
        String defaultLabel=theatre?theatreDefaultLabel():rubrics().name(CatalogPreferences.defaultTopic(prefs));
        if(theatre)option(UiTexts.text(this,"Рубрика по умолчанию")+" · "+UiTexts.text(this,defaultLabel),this::defaultTopic);
        else {
            // For example, with kidsAtStart true and a default rubric named X, the row reads
            // "Детские → X". With no default rubric the arrow part is left off.
            String entryName=UiTexts.text(this,CatalogPreferences.kidsAtStart(prefs)?"Детские":"Все произведения");
            if(!defaultLabel.equals("Все рубрики"))entryName+=" → "+UiTexts.text(this,defaultLabel);
            option(UiTexts.text(this,"При входе показывать")+" · "+UiTexts.text(this,entryName),this::startLocation);
            option("Рубрики детской подборки",()->kidsRubrics(""));
        }
        if(theatre){
            // The current value is captured, so the click stores its negation and show() redraws
            // the new label.
            boolean adults=prefs.getBoolean(TheatrePolicy.ADULTS_ENABLED,false);
            option(UiTexts.text(this,"Постановки для взрослых")+" · "+UiTexts.text(this,adults?"Вкл.":"Выкл."),
                    ()->{prefs.edit().putBoolean(TheatrePolicy.ADULTS_ENABLED,!adults).apply();show();});
        }
        // The mode decides which stored set selection() edits: "shownRubrics" when true,
        // "hiddenRubrics" otherwise.
        boolean shown=CatalogPreferences.onlySelected(prefs);
        option("Режим · "+(shown?"Показывать только выбранные":"Скрывать выбранные"),this::mode);
        option((shown?"Показываемые рубрики":"Скрытые рубрики")+" · "+CatalogPreferences.selection(prefs).size(),()->selection(""));
        rows.addView(text(shown?"Показываются ленты хотя бы из одной выбранной рубрики. Ленты без рубрики скрыты.":"Ленты из выбранных рубрик скрываются, даже если у них есть другие рубрики.",15));
        rows.addView(text("Скрытие не удаляет скачанное. Избранное и поиск используют те же ограничения.",15));
        option("Обновить каталог",()->CatalogUpdates.get(this).check(true));
        // Starts with the raw status string; updateStatus later replaces it with the UiTexts
        // translation.
        catalogStatus=text(CatalogUpdates.get(this).status(),15);
        rows.addView(catalogStatus);
        option("Защита настроек",()->startActivity(new Intent(this,SecuritySettingsActivity.class)));
    }
    /**
     * theatre is not recomputed here, which holds because the tabs only offer film and slides.
     */
    private void changeKind(String value){kind=value;prefs=CatalogScope.forKind(this,value);show();}
    private void startLocation(){
        subpage=true;page("При входе показывать",MediaNavigation.title(kind));
        // When "catalogEntry" is unset, the mode is derived from older preferences. An empty
        // default topic gives "kids" or "all". A default whose id is "nature" with kidsAtStart
        // false gives "topic:nature".
        String mode=prefs.getString("catalogEntry",CatalogPreferences.defaultTopic(prefs).isEmpty()?(CatalogPreferences.kidsAtStart(prefs)?"kids":"all"):(CatalogPreferences.kidsAtStart(prefs)?"kids-topic:":"topic:")+rubrics().id(CatalogPreferences.defaultTopic(prefs)));
        selectedOption("Все произведения",mode.equals("all"),()->saveEntry("all"));
        selectedOption("Детские",mode.equals("kids"),()->saveEntry("kids"));
        // Index 0 is skipped because it is the catch-all rubric that "all" and "kids" already
        // cover. One topic can yield both a plain row and a kids row.
        for(String topic:rubrics().names())if(rubrics().index(topic)>0){
            String id=rubrics().id(topic);
            if(CatalogPreferences.allowed(prefs,topic))selectedOption(rubricText(topic),mode.equals("topic:"+id),()->saveEntry("topic:"+id));
            if(CatalogPreferences.kidsTopics(prefs).contains(topic))selectedOption(UiTexts.text(this,"Детские")+" → "+rubricText(topic),mode.equals("kids-topic:"+id),()->saveEntry("kids-topic:"+id));
        }
    }
    private void saveEntry(String value){CatalogPreferences.entry(prefs,value);show();}
    private void kidsRubrics(String focus){
        subpage=true;page("Детские рубрики","Выберите рубрики для подборки «Детские». Отдельную ленту можно добавить в подборку долгим ОК на её карточке.");
        Set<String> selected=CatalogPreferences.kidsTopics(prefs);
        // Leaves out the index-0 rubric and the rubric with id "adults".
        for(String topic:rubrics().names())if(rubrics().index(topic)!=0&&!rubrics().id(topic).equals("adults")){
            // remove() returns false when the topic was absent, so the toggle adds it. The set is
            // saved as ids under "filmKidsTopics", and the page is redrawn with focus kept on the
            // toggled topic.
            TextView row=option((selected.contains(topic)?"✓  ":"○  ")+rubricText(topic),()->{Set<String> next=CatalogPreferences.kidsTopics(prefs);if(!next.remove(topic))next.add(topic);prefs.edit().putStringSet("filmKidsTopics",rubricIds(next)).apply();kidsRubrics(topic);});
            if(topic.equals(focus))row.requestFocus();
        }
    }
    private void defaultTopic(){
        if(theatre){theatreDefault();return;}
        subpage=true; page("Рубрика по умолчанию","При новом входе в раздел. Поиск и разовые фильтры будут сброшены.");
        String current=CatalogPreferences.defaultTopic(prefs);
        // Indexes are compared instead of strings. Index 0 is stored as an empty string and any
        // other rubric as its id.
        for(String topic:rubrics().names())if(CatalogPreferences.allowed(prefs,topic))selectedOption(rubricText(topic),rubrics().index(topic)==rubrics().index(current),()->{prefs.edit().putString("defaultRubric",rubrics().index(topic)>0?rubrics().id(topic):"").apply();show();});
    }
    private String theatreDefaultLabel(){
        String value=CatalogPreferences.theatreDefaultTopic(prefs);
        // Uses the label gathered from theatre entries, or the Rubrics.Index label when no allowed
        // entry names this id.
        return value.isEmpty()?"Все рубрики":theatreRubrics().getOrDefault(value,rubrics().label(value));
    }
    private void theatreDefault(){
        subpage=true; page("Рубрика по умолчанию","Театр теней"); String current=CatalogPreferences.theatreDefaultTopic(prefs);
        selectedOption("Все рубрики",current.isEmpty(),()->saveTheatreDefault(""));
        Map<String,String> values=theatreRubrics();
        List<String> ids=new ArrayList<>(values.keySet());
        // Collator gives locale-aware ordering of the displayed labels in the interface language.
        Collator order=Collator.getInstance(Locale.forLanguageTag(UiTexts.language(this)));
        ids.sort((left,right)->order.compare(values.get(left),values.get(right)));
        for(String id:ids)selectedOption(values.get(id),id.equals(current),()->saveTheatreDefault(id));
    }
    private Map<String,String> theatreRubrics(){
        Map<String,String> values=new LinkedHashMap<>(); String language=UiTexts.language(this);
        try{for(TheatreLibrary.Entry entry:TheatreLibrary.catalog(this)){
            if(!TheatrePolicy.allowed(this,entry))continue;
            // putIfAbsent first seeds the generic label, and then any non-empty entry label
            // replaces it. The label from the last entry that has one wins.
            for(String id:TheatrePolicy.topics(this,entry))if(!id.isEmpty()&&CatalogPreferences.allowed(prefs,id)){String label=entry.topicLabel(id,language);values.putIfAbsent(id,rubrics().label(id));if(!label.isEmpty())values.put(id,label);}
        }}catch(Exception ignored){}
        return values;
    }
    private void saveTheatreDefault(String value){prefs.edit().putString("theatre.defaultRubric",value).apply();show();}
    private void mode(){
        subpage=true; page("Режим рубрик","Одновременно действует один режим. Выбор рубрик каждого режима сохраняется."); boolean shown=CatalogPreferences.onlySelected(prefs);
        // rubricMode 0 hides the selected rubrics and 1 shows only them. Each mode keeps its own
        // saved set.
        selectedOption("Скрывать выбранные рубрики",!shown,()->{prefs.edit().putInt("rubricMode",0).apply();show();});
        selectedOption("Показывать только выбранные рубрики",shown,()->{prefs.edit().putInt("rubricMode",1).apply();show();});
    }
    private void selection(String focus){
        subpage=true; boolean shown=CatalogPreferences.onlySelected(prefs);
        page(shown?"Показываемые рубрики":"Скрытые рубрики","ОК — изменить выбор. Назад — сохранить и вернуться.");
        Set<String> selected=CatalogPreferences.selection(prefs);
        TextView target=null;
        for(String topic:rubrics().names())if(rubrics().index(topic)!=0){
            TextView row=option((selected.contains(topic)?"✓  ":"○  ")+rubricText(topic),()->{Set<String> set=CatalogPreferences.selection(prefs);if(!set.remove(topic))set.add(topic);prefs.edit().putStringSet(shown?"shownRubrics":"hiddenRubrics",rubricIds(set)).apply();selection(topic);});
            // Focus goes to the row named by focus, or, when focus is empty, to the first selected
            // row.
            if(topic.equals(focus)||(focus.isEmpty()&&target==null&&selected.contains(topic)))target=row;
        }
        // Selects every name except the catch-all "Все рубрики", saved as ids into the set for the
        // current mode.
        option("Выбрать все",()->{Set<String> set=new LinkedHashSet<>(rubrics().names());set.remove("Все рубрики");prefs.edit().putStringSet(shown?"shownRubrics":"hiddenRubrics",rubricIds(set)).apply();selection("");});
        option("Снять все отметки",()->{prefs.edit().putStringSet(shown?"shownRubrics":"hiddenRubrics",Collections.emptySet()).apply();selection("");});
        // Focus is requested only after all rows, including the two bulk actions, have been added.
        if(target!=null)target.requestFocus();
    }
    /**
     * From any subpage, Back rebuilds the main page. Only from the main page does it leave the
     * activity.
     */
    @Override public void onBackPressed(){if(subpage)show();else super.onBackPressed();}
}
