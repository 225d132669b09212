/*
 * Edits a playlist of sounds as a list screen. onCreate rebuilds the Playlist from a SoundRecord
 * taken from the launching intent or, after recreation, from the saved bundle. The fragment
 * exposes the playlist's sounds list directly as its items, so list changes act on the playlist in
 * place. Adding an item goes through two dialogs, a category and then a sound; the chosen provider
 * is added, unless it is premium and discount access is missing, in which case the premium screen
 * opens. savePlaylist writes the playlist to the app preferences on back and when state is saved.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.audio.SoundManager;
import app.main.AppHelper;
import app.main.ListEntries;
import app.settings.SettingsActivity;

import com.gallatra.countdowns.R;

import lists.CountdownListBase;

import logging.Logger2;

import playlist.ExternalSound;
import playlist.InternalSound;
import playlist.CompletionCallback;
import playlist.Playlist;
import playlist.SoundProvider;
import playlist.SoundRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayListActivity extends SettingsActivity {

    PlayListFragment playListFragment;



    /**
     * Clamps currentIndex before saving: with three sounds, an index of 3 or more is reset to 0,
     * and with an empty list any index becomes 0.
     */
    void savePlaylist(){
        SharedPreferences.Editor ed = AppHelper.getAppPreferences(this).edit();
        if(playListFragment.playList.currentIndex>=playListFragment.playList.sounds.size())
        {
            playListFragment.playList.currentIndex = 0;
        }
        playListFragment.playList.save(ed);
        // apply queues the editor's changes to be written in the background instead of blocking.
        ed.apply();
    }



    @Override
    public void onBackPressed(){
        // Stops the preview, then saves, before the base class finishes the screen.
        playListFragment.soundPlayer.stop();

        savePlaylist();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A preview still playing when the screen goes (rotated, or left another way) ends here.
        playListFragment.soundPlayer.stop();
        super.onDestroy();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playListFragment = new PlayListFragment();
        attachFragment(playListFragment, savedInstanceState);

        playListFragment.soundPlayer = new SoundManager(this);

        SoundRecord record;
        // The launching intent must carry a SoundRecord under "soundProviderHandler" whose
        // createSound returns a Playlist; otherwise the null record or the cast fails.
        if(savedInstanceState==null)
        {
            record = (SoundRecord)getIntent().getSerializableExtra("soundProviderHandler");
        }
        else{
            record = (SoundRecord)savedInstanceState.getSerializable("soundProviderHandler");
        }
        playListFragment.playList = (Playlist) record.createSound(this);
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving to preferences here also covers an exit that never reaches onBackPressed.
        savePlaylist();

        // The bundle always receives the record from the launching intent, so a recreated screen
        // builds its playlist from that same record.
        SoundRecord record = (SoundRecord) getIntent().getSerializableExtra("soundProviderHandler");

        outState.putSerializable("soundProviderHandler", record);
        super.onSaveInstanceState(outState);
    }



    /**
     * Adapts the Playlist to CountdownListBase: items, labels and the list name all read or write
     * the playlist held in playList.
     */
    public static class PlayListFragment extends CountdownListBase {
        Playlist playList;
        public SoundManager soundPlayer;


        @Override
        public void reloadActiveCountdowns() {

        }



        @Override
        public String getItemLabel(int item){
            // item indexes playList.sounds, the same list that getItems returns.
            SoundProvider provider = playList.sounds.get(item);
            return AppHelper.describePlaylist(context, provider);
        }


        @Override
        public int compareItems(Object o1, Object o2) {
            // Treats every pair of items as equal.
            return 0;
        }



        @Override
        public List getItems() {
            // Returns the live list, not a copy, so any change the base class makes to it changes
            // the playlist that savePlaylist stores.
            return playList.sounds;
        }



        @Override
        public void addCountdown() {
            Logger2.ErrorLog.log("", "Playlist newItemRequested");

            String[] categoryEntries = context.getResources().getStringArray(R.array.soundCategoryEntries);
            String[] categoryValues = context.getResources().getStringArray(R.array.soundCategoryValues);

            //parallel array entries and values
            final ListEntries categories = AppHelper.buildSoundEntries(categoryValues, categoryEntries);

            // The first dialog lists the category labels; its click handler reads the value at the
            // same index.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.make_selection);
            builder.setItems(categories.labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger2.ErrorLog.log("","category builder onClick");

                    ArrayList<CharSequence> entries = new ArrayList<>();
                    ArrayList<CharSequence> values = new ArrayList<>();

                    // "soundAll" gathers sounds through addSoundsFromCategory; any other value
                    // names two array resources, e.g. value X looks up "XValues" and "XEntries".
                    // Both must exist, since getIdentifier returns 0 for an unknown name and
                    // getStringArray(0) throws.
                    if(categories.values[which].toString().equalsIgnoreCase("soundAll")){
                        AppHelper.addSoundsFromCategory(context, activity, false, categories.values[which].toString(), entries, values);
                    }
                    else{
                        String[] items = activity.getResources().getStringArray(activity.getResources().getIdentifier(categories.values[which].toString()+"Values", "array", activity.getPackageName()));
                        values = new ArrayList<>(Arrays.asList(items));
                        items = activity.getResources().getStringArray(activity.getResources().getIdentifier(categories.values[which].toString() + "Entries", "array", activity.getPackageName()));
                        entries = new ArrayList<>(Arrays.asList(items));
                    }

                    // The gathered lists are copied to arrays and then cleared, because
                    // fillSoundList refills those same lists as its output.
                    CharSequence[] entryArray = entries.toArray(new CharSequence[entries.size()]);
                    CharSequence[] valueArray = values.toArray(new CharSequence[values.size()]);

                    entries.clear();
                    values.clear();

                    AppHelper.fillSoundList(purchaseHelper, entryArray, valueArray, entries, values, false, context);
                    final CharSequence[] items = entries.toArray(new CharSequence[entries.size()]);


                    AlertDialog.Builder soundBuilder = new AlertDialog.Builder(context);
                    soundBuilder.setTitle(R.string.make_selection);
                    // Final aliases let the inner click handler read the refilled lists.
                    final ArrayList<CharSequence> soundValues = values;
                    final ArrayList<CharSequence> soundEntries = entries;
                    soundBuilder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger2.ErrorLog.log("","sound builder onClick");

                            soundPlayer.stop();

                            // The values "select" and "selectByString" become an ExternalSound
                            // tagged with that value; any other value becomes an InternalSound
                            // built from its value and label.
                            final SoundProvider chosenProvider = ((String) soundValues.get(which)).equalsIgnoreCase("select")? new ExternalSound("","","select"): ((String) soundValues.get(which)).equalsIgnoreCase("selectByString")? new ExternalSound("","","selectByString"): new InternalSound((String) soundValues.get(which), (String) soundEntries.get(which));

                            // The add or premium decision waits for onMenuAction's completion
                            // callback.
                            chosenProvider.onMenuAction(activity, context, activity, new CompletionCallback() {
                                @Override
                                public void onComplete() {
                                    //go pro for ringtones
                                    Logger2.ErrorLog.log("","soundProvider onMenuActionFinished");
                                    // Here which is the sound dialog's index, which shadows the
                                    // category index. The premium screen opens only when discount
                                    // access for the product is missing and the chosen value is
                                    // premium; otherwise the provider is added.
                                    if(!purchaseHelper.appSettings.hasDiscountAccess(purchaseHelper.inAppInfo.productId, AppHelper.getAppPreferences(context)) && AppHelper.isSoundPremium((String) soundValues.get(which), false))
                                    {
                                        activity.settingsFragment.startActivityForClass(901, PremiumPreferenceActivity.class);
                                    }
                                    else{
                                        addSelectedProvider(chosenProvider);
                                    }
                                }
                            });
                        }

                    });

                    AlertDialog soundDialog = soundBuilder.create();
                    soundDialog.show();
                }
            });

            AlertDialog categoryDialog = builder.create();
            categoryDialog.show();
        }



        @Override
        public void setPlayListName(String name) {
            playList.listName = name;
        }



        @Override
        public String getPlayListName() {
            return playList.listName;
        }



        @Override
        public String getDescription(){
            return null;
        }



        @Override
        public void onListCleared() {

        }



        @Override
        public void onItemRemoved(int i) {

        }



        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }



}
