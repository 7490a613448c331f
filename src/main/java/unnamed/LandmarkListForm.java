/*
 * Collects landmarks on a background thread and turns each into a menu item for display. It reads
 * the default landmark store first, then every named store, appending each landmark to the shared
 * static vector and a matching item to the items array in the same order. The array grows five
 * slots at a time while filling, and afterwards is trimmed to the landmark count or replaced by
 * one "No landmarks found" entry. Finally the first item is focused and the canvas repainted.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;

public class LandmarkListForm extends MenuCanvas implements Runnable {
    private static final Logger logger = new Logger(LandmarkListForm.class.getName(), 0);

    /**
     * Static, so all instances share it and each run clears and refills it; index i matches
     * items[i].
     */
    public static Vector<Landmark> landmarks;
    public Font font;

    public LandmarkListForm(Font font, int bgColor, Image background) {
        super(null, new TextItem[0], bgColor, background);

        this.font = font;
        this.header=new TitleBar(0xC3C3C3,font,0);
        ((TitleBar)this.header).setTitle("Landmark list");

        // Loading runs off the constructor's thread; the screen is repainted when run finishes.
        new Thread(this).start();
    }

    public void run(){
        if(landmarks!=null){
            landmarks.removeAllElements();
        }
        landmarks=null;
        System.gc();
        landmarks=new Vector();

        int count=0;
        try{
            // A null name selects the default store; its landmarks are added with the removable
            // flag false.
            LandmarkStore store=LandmarkStore.getInstance(null);
            Enumeration en;
            if(store!=null){
                en = store.getLandmarks();
                if(en!=null){
                    while(en.hasMoreElements()){
                        Landmark landmark=(Landmark)en.nextElement();
                        landmarks.addElement(landmark);

                        // Growth by five: starting from an empty array the first landmark makes it
                        // length 5, the sixth 10, the eleventh 15; twelve landmarks are then
                        // trimmed to 12 below.
                        if(count>=items.length){
                            // Resize list
                            TextItem[] resized=new TextItem[items.length+5];
                            for(int j=0;j<items.length;j++){
                                resized[j]=items[j];
                            }
                            items=resized;
                        }
                        LandmarkItem item=new LandmarkItem(0xC4CCD6,font,0,23,null,landmark,false);
                        items[count]=item;
                        count++;
                    }
                }
            }
            String[] storeNames;
            storeNames=LandmarkStore.listLandmarkStores();
            if(storeNames!=null){
                logger.debug("Found ["+storeNames.length+"] landmark stores.");
                for(int i=0;i<storeNames.length;i++){
                    store=LandmarkStore.getInstance(storeNames[i]);
                    boolean removable=false;
                    // Only landmarks from the store named "buddylocator" get true for the last
                    // LandmarkItem argument.
                    if("buddylocator".equals(storeNames[i])){
                        removable=true;
                    }
                    if((en=store.getLandmarks())!=null){
                        while(en.hasMoreElements()){
                            Landmark landmark=(Landmark)en.nextElement();
                            landmarks.addElement(landmark);
                            if(count>=items.length){
                                // Resize list
                                TextItem[] resized=new TextItem[items.length+5];
                                for(int j=0;j<items.length;j++){
                                    resized[j]=items[j];
                                }
                                items=resized;
                            }
                            LandmarkItem item=new LandmarkItem(0xC4CCD6,font,0,23,null,landmark,removable);
                            items[count]=item;
                            count++;
                        }
                    }
                }
            }
        } catch(IOException ioe){
            ioe.printStackTrace();
        }

        logger.debug("Found ["+count+"] landmarks. List size=["+items.length+"]");
        // With no landmarks the list holds one text item, so items[0] is focused below without
        // going out of range.
        if(count==0){
            items=new TextItem[1];
            items[0]=new IconTextItem(0xC4CCD6, font, 0, 23, null);
            items[0].setText("No landmarks found");
        } else if(count<items.length){
            TextItem[] resized=new TextItem[count];
            for(int j=0;j<resized.length;j++){
                resized[j]=items[j];
            }
            items=resized;
        }
        selectedIndex=0;
        items[selectedIndex].focused=true;

        repaint();
    }

}
