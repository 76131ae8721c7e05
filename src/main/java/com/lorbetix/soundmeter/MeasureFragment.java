/*
 * Shows live sound-level readings from an SplEngine and lets the user adjust and store its
 * calibration. Each resume builds and starts a new engine that reports back through the mhandle
 * Handler. Each reading updates the value text, a band description picked by setNotes, and a line
 * graph; max and error messages trigger a slide animation or a Toast and stop. A menu item toggles
 * a calibration panel whose up/down buttons nudge the engine's calibration and whose save button
 * stores it and hides the panel. The handler writes to views found in onCreateView, which the
 * lifecycle runs before onResume starts the engine.
 */
package com.lorbetix.soundmeter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuInflater;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

public class MeasureFragment extends SherlockFragment{

	TextView valueTextView,dbTextView, max_text,dbtxt;
	ImageButton calib_up,calib_down;
	TextView  calib_pointer;	
	Button save_btn;
	View divider1,divider2;
	LinearLayout calib_view;
	Boolean mMode = false;

	/**
	 * True while the calibration panel is showing; showCalibDialog flips it and the save button
	 * clears it.
	 */
	public Boolean mCalib = false;
	Boolean mLog = false;
	Boolean mMax = false;
	SplEngine mEngine = null;
    
 	
    GraphView graphView;
    GraphViewSeries exampleSeries;
    RelativeLayout layout;
    TextView resulttxt;
    
    /**
     * Codes matched against msg.what in mhandle.
     */
    static final int MY_MSG = 1;
    static final int ERROR_MSG = -1;
    static final int MAXOVER_MSG = 2;
    /**
     * X position of the newest graph point; it starts at 4 to follow the four seed points, so the
     * first live reading is plotted at x=5.
     */
    private double lastX = 4;
    Context mContext;
    
    private static final String KEY_CONTENT = "MeasureFragment:Content"; 

    public static MeasureFragment newInstance(String content) {
        MeasureFragment fragment = new MeasureFragment();
        return fragment;
    }
    

	/**
	 * Starts a fresh engine each time the fragment becomes visible, paired with stop_meter in
	 * onPause.
	 */
	@Override
	public void onResume()
	{		

    	start_meter();
    	
		super.onResume();
	}

	@Override
	public void onPause()
	{		
	
		stop_meter();
		super.onPause();
	}

	/**
	 * stop_meter runs here as well as in onPause, so stop_engine is called on the same engine by
	 * each.
	 */
	@Override
	public void onStop()
	{
		
		stop_meter();

		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);   	
	    // Used for Toasts, animations and the graph; taken from the activity the fragment is
	    // attached to at create time.
	    mContext = getSherlockActivity();
	    if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
	        mContent = savedInstanceState.getString(KEY_CONTENT);
	    }
	   
	}

	/**
	 * Only valid after start_meter has created an engine; before that mEngine is null.
	 */
	public void setMeterMode(String mode)
	{
    	mEngine.setMode(mode);
		
	}
	public void start_meter()
	{
		// Every resume resets log and max state; mCalib keeps following the panel, which stays as it was.
		mMax=mLog=false;
		mMode=true;

		
		// A new engine is built on every start and given mhandle, so its readings reach this
		// fragment.
		mEngine= new SplEngine(mhandle,mContext);
	
		mEngine.start_engine();
	
		// Set after start_engine, so each resume begins in SLOW mode whatever setMeterMode chose
		// before.
		mEngine.setMode("SLOW");
	}



	public void stop_meter()
	{
		// Stops the engine built by the latest start_meter, which must have run first.
		mEngine.stop_engine();
	
	}	


	private String mContent = "???";


	/**
	 * Handles messages sent by the measuring engine
	 */
	
	public Handler mhandle = new Handler() {
		@Override   
		public void handleMessage(Message msg){
			// The Handler is bound to the looper of the thread that created the fragment, so the
			// view updates below run there.
			switch (msg.what){
		
		    case MY_MSG:   	
		 		     // A reading's obj must be a Double: it is shown as text, parsed again by
		 		     // setNotes and cast for the graph point.
		 		     valueTextView.setText(""+msg.obj);
		  		    setNotes(msg.obj.toString());
		 		     // Each reading advances x by one, so the first after the seed points lands at
		 		     // x=5 and the next at 6.
		 		     lastX++;
		 		    exampleSeries.appendData(new GraphView.GraphViewData(lastX, ((Double)msg.obj).doubleValue()),true);

				break;
	
		    case MAXOVER_MSG:   
		    	// Clears mMax, slides max_text and dbtxt in, and shows obj after the max_info
		    	// label.
		    	mMax = false;
     		    RunAnimation();
 		    	max_text.setText(getString(R.string.max_info) + " " +msg.obj);
				break;
		    case ERROR_MSG:   	
		    	     // Reports the error, then stops the engine so no further readings arrive.
		    	     Toast.makeText(mContext, "Error " +msg.obj , Toast.LENGTH_LONG).show();
		    	     stop_meter();
				break;
					default:
						super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * Loads fresh slide animations each time and clears any running one first, so a repeated max
	 * message restarts the slide from the beginning.
	 */
	private void RunAnimation() {
	
		Animation a = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left);
		a.reset();
		Animation b = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
		b.reset();
	
		max_text.clearAnimation();
		max_text.startAnimation(a);

		dbtxt.clearAnimation();
		dbtxt.startAnimation(b);
	}


	private View.OnClickListener calibdown_button_handle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

        // Shifts the button right by 1% and down by 9% of its own size over 100 ms as a press cue;
        // with no fill-after set it snaps back when done.
        TranslateAnimation down = new TranslateAnimation(
        	    Animation.RELATIVE_TO_SELF,           //from xType 
        	    0,                   				// fromXValue
        	    Animation.RELATIVE_TO_SELF,           //to xType
        	    0.01f,              				// toXvValue 
        	    Animation.RELATIVE_TO_SELF,         	//from yType
        	    0f,             					// fromYValue
        	    Animation.RELATIVE_TO_SELF,         	//to yType
        	    0.09f             					// toYValue
        	    );
        down.setDuration(100);
		calib_down.startAnimation(down);

        calib_pointer.setText(getString(R.string.pointer_down));
        AnimatePointer();

			// The calibration change goes to the engine after the visual feedback has started.
			mEngine.calibDown();
		
		}

	};
		
	private View.OnClickListener calibup_button_handle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
        // Same press cue as the down button but moving up, with a negative y offset.
        TranslateAnimation up = new TranslateAnimation(
        	    Animation.RELATIVE_TO_SELF,           //from xType 
        	    0,                   				// fromXValue
        	    Animation.RELATIVE_TO_SELF,           //to xType
        	    0.01f,              				// toXvValue 
        	    Animation.RELATIVE_TO_SELF,         	//from yType
        	    0f,             					// fromYValue
        	    Animation.RELATIVE_TO_SELF,         	//to yType
        	    -0.09f             					// toYValue
        	    );
        up.setDuration(100);
		calib_up.startAnimation(up);
        
		calib_pointer.setText(getString(R.string.pointer_up));
		AnimatePointer();

        mEngine.calibUp();
		}

	};
	private View.OnClickListener calib_button_handle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hides the panel as showCalibDialog does, with height 0 so it stops taking layout
			// space, then clears mCalib so the next menu press shows it again.
			divider1.setVisibility(View.INVISIBLE);
			divider2.setVisibility(View.INVISIBLE);
			calib_view.setVisibility(View.INVISIBLE);
			calib_view.getLayoutParams().height = 0;
	
			
			mCalib = false;
		
  			// Persists the engine's current calibration before confirming with a short Toast.
  			mEngine.storeCalibvalue();
			Toast.makeText(mContext, getString(R.string.calib_saved) , Toast.LENGTH_SHORT).show();
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated without a parent and returned for the fragment manager to attach.
		View view = inflater.inflate(R.layout.measure_view, null);
    	Typeface myTypeface =  Typeface.createFromAsset( getActivity().getAssets(), "fonts/Roboto-Light.ttf" );
    	
		 valueTextView = (TextView) view.findViewById(R.id.value_textview);
		 valueTextView.setTypeface(myTypeface); 
		 max_text = (TextView) view.findViewById(R.id.max_text);
		 dbtxt = (TextView) view.findViewById(R.id.dbtxt);
		 max_text.setTypeface(myTypeface);
		 dbtxt.setTypeface(myTypeface); 
		 dbTextView = (TextView) view.findViewById(R.id.db_textview);
		 dbTextView.setTypeface(myTypeface);  
	     calib_up = (ImageButton) view.findViewById(R.id.calib_up);
		 calib_up.setOnClickListener(calibup_button_handle);
		 calib_down = (ImageButton) view.findViewById(R.id.calib_down);
		 calib_down.setOnClickListener(calibdown_button_handle);
		 calib_pointer = (TextView) view.findViewById(R.id.calib_pointer);		
		 save_btn = (Button) view.findViewById(R.id.save_btn);
		 save_btn.setOnClickListener(calib_button_handle);
		 divider1 = view.findViewById(R.id.divider1);
		 divider2= view.findViewById(R.id.divider2);
		 calib_view = (LinearLayout) view.findViewById(R.id.calib_view);
		 resulttxt = (TextView) view.findViewById(R.id.result_textview);
		 
		 
		 
	     layout = (RelativeLayout ) view.findViewById(R.id.graph);

	     
		 // Four seed points give the graph a starting line at x 1 to 4; lastX continues from 4.
		 exampleSeries= new GraphViewSeries(new GraphView.GraphViewData[] {
				 new GraphView.GraphViewData(1, 29),
				 new GraphView.GraphViewData(2, 35.5),
				 new GraphView.GraphViewData(3, 30.5),
				 new GraphView.GraphViewData(4, 28) 
					}); 
	
		     graphView = new LineGraphView(mContext ,getString(R.string.spl_title)); 
		     graphView.addSeries(exampleSeries);
		     graphView.setViewPort(1, 100);
		     // The viewport starts at x=1 and the user can zoom it.
		     graphView.setScalable(true);
		     layout.addView(graphView);
		     
		     // Needed for onCreateOptionsMenu to be called and add calib_menu.
		     setHasOptionsMenu(true);
		     
		     return view;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored into mContent by onCreate when the fragment is recreated.
        outState.putString(KEY_CONTENT, mContent);
    }
    
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.calib_menu, menu);
       
        super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) { 

        // Handle item selection
        switch (item.getItemId()) {

            // The calibration menu item toggles the panel rather than opening a dialog.
            case R.id.mnuCalib:
            	showCalibDialog();
                return true;
                
             default:
                return super.onOptionsItemSelected(item);
        }
    }	
	
	 void showCalibDialog() {
		 
		 // INVISIBLE alone would still reserve space, so hiding also sets the height to 0, and
		 // showing restores WRAP_CONTENT.
		 if(mCalib)
		 {
				divider1.setVisibility(View.INVISIBLE);
				divider2.setVisibility(View.INVISIBLE);
				calib_view.setVisibility(View.INVISIBLE);
				calib_view.getLayoutParams().height = 0;
				
			
				mCalib = false;
		 }
		 else
		 {
				calib_view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				divider1.setVisibility(View.VISIBLE);
				divider2.setVisibility(View.VISIBLE);
				calib_view.setVisibility(View.VISIBLE);
				// Blanks the pointer so no up/down arrow from an earlier session shows.
				calib_pointer.setText("  ");
			
				mCalib = true;
		 }
		 
	 }
	
    private void  AnimatePointer()
    {
	    // Plays after the caller has set the pointer text, so the new arrow is what slides out.
	    Animation a = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_top);
	    a.reset();

		calib_pointer.clearAnimation();
		calib_pointer.startAnimation(a);
    	
    }
    
    
	private void setNotes(String string) {
		   // Truncates the reading toward zero, e.g. "45.7" becomes 45 and picks resp_40; each
		   // check below overrides the default only inside its own band.
		   int pos=(int) Double.parseDouble(string.trim());
		     String res = getString(R.string.resp_default);
		     
	    	   // Below 30, negatives included, gives resp_20; 110 to 139 share resp_110, and 140
	    	   // or more keeps resp_default.
	    	   if(pos < 30) res=getString(R.string.resp_20);
	    	   if(pos > 29 && pos < 40) res=getString(R.string.resp_30);
	    	   if(pos > 39 && pos < 50) res=getString(R.string.resp_40);
	    	   if(pos > 49 && pos < 60) res=getString(R.string.resp_50);
	    	   if(pos > 59 && pos < 70) res=getString(R.string.resp_60);
	    	   if(pos > 69 && pos < 80) res=getString(R.string.resp_70);
	    	   if(pos > 79 && pos < 90) res=getString(R.string.resp_80);
	    	   if(pos > 89 && pos < 100) res=getString(R.string.resp_90);
	    	   if(pos > 99 && pos < 110) res=getString(R.string.resp_100);
	    	   if(pos > 109 && pos < 140) res=getString(R.string.resp_110);
	  
	    	   resulttxt.setText(res);
		
	}
  
}
