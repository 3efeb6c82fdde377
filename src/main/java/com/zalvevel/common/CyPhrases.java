/*
 * An activity that lists the Row objects held in the static phrases list and returns the tapped
 * row's "Phrase" value to its caller. onCreate inflates the layout, finds the ListView and
 * attaches a PhraseArrayAdapter over CyPhrases.phrases, so that list must be filled before the
 * activity starts. Tapping a row sets result code 13 with the phrase as an extra and finishes. A
 * 999 result from a child activity, or the back key while GlobalDataStore.pendingCount is 999,
 * passes 999 back instead.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.util2.CyBaseActivity;
import app.util2.Logger;
import app.util2.Row;

public class CyPhrases extends CyBaseActivity {
  
  private Activity activity;

  /**
   * A raw list whose elements the adapter casts to Row, so it must hold only Row objects.
   */
  public static ArrayList phrases;

  private ListView phraseList;

  class PhraseArrayAdapter extends BaseAdapter{
      public class ViewHolder {
          public TextView phraseText;
          public RelativeLayout rowLayout;
      }

      private Activity activity;
      private ArrayList phrases;
      private LayoutInflater inflater;

      public PhraseArrayAdapter(Activity a, ArrayList d) {
    Logger.log("CyPhrases PhraseArrayAdapter");
          activity = a;
          phrases = d;
          inflater = LayoutInflater.from(activity);
      }

      @Override
      public int getCount() {
          return phrases.size();
      }

      @Override
      public Row getItem(int position) {
          return (Row)phrases.get(position);
      }

      @Override
      public long getItemId(int position) {
          return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
          ViewHolder holder;

          // Each row view is inflated once and reused through the ViewHolder tag. The click
          // listener is replaced on every bind, so it always refers to the row at the current
          // position.
          if (null == convertView) {

              convertView = inflater.inflate(R.layout.phrase_list_row, parent, false);
              holder = new ViewHolder();
              holder.phraseText = (TextView) convertView.findViewById(R.id.phraseTextBox);
              holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rowLayout);

              convertView.setTag(holder);
          } else {
              holder = (ViewHolder) convertView.getTag();
          }

          Row row = (Row) phrases.get(position);

          holder.phraseText.setText(row.getValue("Phrase"));
          convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("Phrase", row.getValue("Phrase"));
                // setResult here is the enclosing activity's method: result code 13 with the
                // phrase under "Phrase".
                setResult(12 + 1, intent);
                
                activity.finish();
            }
          });

          return convertView;
      }

  }

  private void loadPhrases(){

    Logger.log("CyPhrases LoadPhrases");

    PhraseArrayAdapter phraseListAdapter = new PhraseArrayAdapter(CyPhrases.this, CyPhrases.phrases);
    phraseList.setAdapter(phraseListAdapter);
  }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      Logger.log("CyPhrases onActivityResult " + resultCode);
      super.onActivityResult(requestCode, resultCode, data);
      GlobalDataStore.currentActivity2 = this;        

      // A 999 result from a child is passed on to this activity's caller, and this activity closes
      // as well.
      if (resultCode == 999){
        
        activity.setResult(999);
        activity.finish();
      }      
    }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Logger.log("CyPhrases onCreate");
      setContentView(R.layout.phrase_list);     
      
      this.phraseList = (ListView) findViewById(R.id.phraseList);
      
      // The click, result and key handlers use activity, so it must be set before any of them can
      // run.
      activity = this;
      loadPhrases();      
      
        GlobalDataStore.currentActivity2 = this;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event){
    Logger.log("CyPhrases onKeyDown");
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        // When pendingCount is 999, back returns 999; otherwise the activity closes without
        // setting a result.
        if (GlobalDataStore.pendingCount == 999){
          
          activity.setResult(999);
        }
        
          finish();
          return true;
      } else
          return super.onKeyDown(keyCode, event);
  }
}
