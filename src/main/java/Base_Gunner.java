/*
 * Runs the game's menu and its high-score storage on the device's persistent record store. A form
 * with a logo and key instructions is shown first, and its Start command switches to the animation
 * canvas. On the first Start, the store is created and seeded with three records of 1 if it does
 * not yet exist. After a game, setScore records the result and RMSScore then opens the store,
 * reads the three saved ints, computes new values, writes them back, closes the store and shows
 * them in an alert. The store handle, score arrays and storeExists flag are shared fields that
 * these steps pass along in that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class  Base_Gunner extends MIDlet implements CommandListener{
    private Display display;
    private Form    fmMain;
        
    private Command cmExit, cmStart, cmBack;
    private BGAnimationCanvas canvas;
        
    /**
     * Reassigned by every open call, so a read or write only works between an open and the
     * matching closeRecStore.
     */
    private RecordStore BG_rs = null;
    static final String  REC_STORE = "BaseGunnerScores";
    /**
     * Receives the raw int from records 1, 2 and 3, in slots 0, 1 and 2.
     */
    private int[] scoreArray;
    /**
     * Holds the values to persist and to display; slot 2 is the best score.
     */
    private int[] TheScore;
    private int presentScore, lastScore,  bestScore,gameScore;
    private Alert alAlert;
    /**
     * Starts true, is cleared when opening an existing store fails, and is set again by
     * openRecStoreCreate.
     */
    private boolean storeExists = true;
    /**
     * Counts presses of Start, separating the first game from restarts.
     */
    int gameCounter = 0;
    Image  im = null;
        
    public Base_Gunner(){
        super();
        display = Display.getDisplay(this);
        canvas  = new BGAnimationCanvas(this);
        fmMain = new Form("Base Gunner");
        
        cmStart = new Command("Start", Command.SCREEN, 1);
        cmExit = new Command("Exit", Command.EXIT, 1);
         // If the logo cannot be loaded, the error is only printed and the form holds just the
         // text item.
         try{
                    im = Image.createImage("/smallLogo2.png");
                    fmMain.append(new ImageItem(null, im, Item.LAYOUT_CENTER, null));
                }catch (Exception e){
                    System.out.println("error with image load: " + e);
        }
        fmMain.append("\nBase Gunner.\nCopyright Example Studio 2003.\n**Instructions**\n2-Up\n4-Left\n6-Right\n8-Down\n5-Fire\n7-Reload");
        fmMain.addCommand(cmStart);
        fmMain.addCommand(cmExit);
        fmMain.setCommandListener(this);
        
        // create arrays for writing and reading scores
        scoreArray = new int[3];
        TheScore   = new int[3];
        
        
    }

    public void startApp() {
        display.setCurrent(fmMain);
    }
    
    public void CloseApp(){
        display.setCurrent(fmMain);
    }

    public void pauseApp() {
    }

   /**------------------------------------------------------
     * Called in the event the midlet has been shutdown.
     *
     * @param unconditional: boolean
     */
    public void destroyApp(boolean unconditional){ 
    }    
    
    /**
     * For Start, the store is probed with create=false, and a failure to open it is taken to mean
     * no scores exist yet.
     */
    public void commandAction(Command c, Displayable s) {
		if (c == cmExit) {
			destroyApp(false);
			notifyDestroyed();
		}else if(c == cmStart){
            display.setCurrent(canvas);
            canvas.repaint();
                  
                openRecStore();
               
                if (storeExists){
                    closeRecStore();
                }else{
                    
                    // Seeding every slot with 1 gives readStream three records to read after the
                    // first game.
                    for (int i = 0; i < 3; i++){
                        TheScore[i] = 1; 
                    }
                    openRecStoreCreate();
                    writeFirstData(TheScore);
                    closeRecStore(); 
                } 
                
            // Deleting index 1 before index 0 keeps index 0 on the first item, so the logo and the
            // instructions are both removed.
            if(gameCounter == 0){
                fmMain.delete(1);
                fmMain.delete(0);
                fmMain.append("www.arcade-publisher.example presents Base Gunner. \u00a9 Example Studio 2003");
                im = null;
                
            }
            gameCounter++;
            
            // Only second and later starts call these, since the canvas is fresh on the first
            // start.
            if(gameCounter > 1){
               canvas.reStartSA(); 
               canvas.showNotify();
            }
		}
	}
    public void displayScore(){
        // Best score comes from TheScore[2], which calculateScore has just set.
        alAlert = new Alert("Score","\nScore:\n"+ gameScore+ "\nLast Score:\n"+lastScore +"\nBest Score\n"+TheScore[2]  ,null,null);
        alAlert.setTimeout(Alert.FOREVER);
        // The alert stays until dismissed, and the display then returns to the main form.
        display.setCurrent(alAlert,fmMain);
    }
    
    public void openRecStoreCreate(){
        try{
            BG_rs = RecordStore.openRecordStore( REC_STORE, true);
            storeExists = true;
        }catch (Exception e){
            storeExists = false;
            System.out.println(" there is an error in openRecStoreCreate:  " + e);
        }
    
    }

    /**
     * Each int is written, copied out and then cleared by os.reset, so every record holds exactly
     * four bytes and a fresh store gets records 1, 2 and 3.
     */
    public void writeFirstData(int[] scores){
        try{
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dd = new DataOutputStream(os);
            
            for (int i = 0; i < scores.length; i++) {
                dd.writeInt(scores[i]);
                dd.flush();
                byte[] data = os.toByteArray();
                BG_rs.addRecord(data,0,data.length);
                os.reset();
            }
            os.close();
            dd.close(); 
        }catch (Exception e){
            System.out.println(" there is an error in write streams1:  " + e);
        }
    }

    
    /**
     * Must run before RMSScore, which reads gameScore in calculateScore and displayScore.
     */
    public void setScore(int score){
        gameScore = score;     
        
    }
          
    /**
     * Reading has to come before calculateScore, because the stored best score is its input.
     */
    public void RMSScore(){
        openRecStore();
        readStream();
        calculateScore();
        writeScores();
        closeRecStore();
        displayScore();
        
    }
    
    public void openRecStore(){
        try{
            BG_rs = RecordStore.openRecordStore( REC_STORE, false);
            
        }catch (Exception e){
           storeExists = false;
          
        }
    }
    
    public void closeRecStore( ){
        try{
            BG_rs.closeRecordStore();
        }catch(Exception e){
            System.out.println(" there is an error closing  the RMS:  " + e);
        }
  
    }
    
    public void writeScores(){
            TheScore[0] = gameScore;
    }

   public void writeStream(int[] scores){
        try{
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dd = new DataOutputStream(os);
        
        for (int i = 0; i < scores.length; i++) {
            dd.writeInt(scores[i]);
            dd.flush();
            byte[] data = os.toByteArray();
            BG_rs.setRecord(i+1,data,0,data.length );
            
            os.reset();
        }
        os.close();
        dd.close(); 
        }catch (Exception e){
            System.out.println(" there is an error in write streams:  " + e);
        }
    }
   
   /**
    * getRecord copies each record into the start of bArray, and bIn.reset rewinds the stream to
    * position 0 so the next readInt decodes the newly copied bytes.
    */
   public void readStream(){
        try{
            byte[] bArray = new byte[50];
            ByteArrayInputStream bIn = new ByteArrayInputStream(bArray);
            DataInputStream dd = new DataInputStream(bIn);
            
            for(int i = 1; i <= BG_rs.getNumRecords(); i++){
                BG_rs.getRecord(i,bArray,0 );
                scoreArray[i-1] = dd.readInt();
                bIn.reset();
            }
                presentScore = scoreArray[0];
                // Record 2 still holds the previous game's score here, because calculateScore
                // overwrites it only afterwards.
                lastScore = scoreArray[1];
                bestScore = scoreArray[2];
                
               
               bIn.close();
               dd.close();
              
       }catch(Exception e){
            System.out.println(" there is an error in read streams1:  " + e);
        }
    
    }
    
    /**
     * Example: stored best 120 and game 90 give {90, 90, 120}, while game 150 gives {150, 150,
     * 150}.
     */
    public void calculateScore (){
        presentScore = gameScore;
       
        TheScore[0] = gameScore;
        TheScore[1] = gameScore;
        
        
        
        if (gameScore > bestScore ){
            TheScore[2] = gameScore;
        }else {
            TheScore[2] = bestScore;
        }
        
        // Overwrites records 1 to 3 in place with setRecord, so it depends on those records
        // already existing.
        writeStream(TheScore);
    }
    
}
