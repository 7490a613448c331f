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

    public static Vector<Landmark> landmarks;
    public Font font;

    public LandmarkListForm(Font font, int bgColor, Image background) {
        super(null, new TextItem[0], bgColor, background);

        this.font = font;
        this.header=new TitleBar(0xC3C3C3,font,0);
        ((TitleBar)this.header).setTitle("Landmark list");

        new Thread(this).start();
    }

    public void run(){
        if(landmarks!=null){
            landmarks.removeAllElements();
        }
        landmarks=null;
        System.gc();
        landmarks=new Vector();

        int scount=0;
        try{
            LandmarkStore ls=LandmarkStore.getInstance(null);
            Enumeration en;
            if(ls!=null){
                en = ls.getLandmarks();
                if(en!=null){
                    while(en.hasMoreElements()){
                        Landmark lm=(Landmark)en.nextElement();
                        landmarks.addElement(lm);

                        if(scount>=items.length){
                            // Resize list
                            TextItem[] its=new TextItem[items.length+5];
                            for(int j=0;j<items.length;j++){
                                its[j]=items[j];
                            }
                            items=its;
                        }
                        LandmarkItem it=new LandmarkItem(0xC4CCD6,font,0,23,null,lm,false);
                        items[scount]=it;
                        scount++;
                    }
                }
            }
            String[] slmnames;
            slmnames=LandmarkStore.listLandmarkStores();
            if(slmnames!=null){
                logger.debug("Found ["+slmnames.length+"] landmark stores.");
                for(int i=0;i<slmnames.length;i++){
                    ls=LandmarkStore.getInstance(slmnames[i]);
                    boolean buddy=false;
                    if("buddylocator".equals(slmnames[i])){
                        buddy=true;
                    }
                    if((en=ls.getLandmarks())!=null){
                        while(en.hasMoreElements()){
                            Landmark lm=(Landmark)en.nextElement();
                            landmarks.addElement(lm);
                            if(scount>=items.length){
                                // Resize list
                                TextItem[] its=new TextItem[items.length+5];
                                for(int j=0;j<items.length;j++){
                                    its[j]=items[j];
                                }
                                items=its;
                            }
                            LandmarkItem it=new LandmarkItem(0xC4CCD6,font,0,23,null,lm,buddy);
                            items[scount]=it;
                            scount++;
                        }
                    }
                }
            }
        } catch(IOException ioe){
            ioe.printStackTrace();
        }

        logger.debug("Found ["+scount+"] landmarks. List size=["+items.length+"]");
        if(scount==0){
            items=new TextItem[1];
            items[0]=new IconTextItem(0xC4CCD6, font, 0, 23, null);
            items[0].setText("No landmarks found");
        } else if(scount<items.length){
            TextItem[] its=new TextItem[scount];
            for(int j=0;j<its.length;j++){
                its[j]=items[j];
            }
            items=its;
        }
        selectedIndex=0;
        items[selectedIndex].focused=true;

        repaint();
    }

}
