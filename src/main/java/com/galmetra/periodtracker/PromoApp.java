/*
 * Holds one promoted app's data read from an XML element. fromElement reads each known child tag
 * through getTagValue and overwrites a field only when the tag yields text, so missing tags keep
 * the defaults. DialogHelper's promo dialog then reads the record through the getters. Text in
 * titleType or rating that is not a valid number makes fromElement throw NumberFormatException.
 */
package com.galmetra.periodtracker;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Trida s datovym ulozistem pro promo plakat
 */

public class PromoApp {

    protected String name; // nazev
    protected String url; // odkaz
    protected String bundleId; // id balicku aplikace
    protected String urlMoreGames; // odkaz na dalsi hry od vyrobce
    protected String image; // obrazek NEBO banner
    protected String imageIcon = null; // ikona
    protected String imagePortrait; // obrazek portrait
    /**
     * Priority is kept as raw text and is not parsed here.
     */
    protected String priority; //priorita 

    // Nastaveni typu titulku
    protected int titleType = 0;
    /**
     * A title type of 0 means the promo dialog shows no title row, and a rating left at 0.0 keeps
     * its rating view as the layout sets it.
     */
    protected Float rating = 0.0f;
    /**
     * Stays true unless a free tag says otherwise.
     */
    protected boolean free = true;
    
    public static PromoApp fromElement(Element element) {
        PromoApp promoApp = new PromoApp();
        
        String value;
        
        // Jmeno
        value = getTagValue("name", element);
        if (value != null) {
            promoApp.name = value;
        }
        
        // Balicek pro identifikaci nainstalovane reklamy
        value = getTagValue("bundleid", element);
        // Tag names match case-sensitively, so this one must be the lowercase bundleid while
        // others, such as urlMoreGames, are camel case.
        if (value != null) {
            promoApp.bundleId = value;
        }        
        
        // Link
        value = getTagValue("url", element);
        if (value != null) {
            promoApp.url = value;
        }
        
        // Link na dalsi hry od vyrobce
        value = getTagValue("urlMoreGames", element);
        if (value != null) {
            promoApp.urlMoreGames = value;
        }
        
        // Obrazek
        value = getTagValue("image", element);
        if (value != null) {
            promoApp.image = value;
        }
        
        // Ikona
        value = getTagValue("imageIcon", element);
        if (value != null) {
            promoApp.imageIcon = value;
        }
        
        // Obrazek na vysku
        value = getTagValue("imagePortrait", element);
        if (value != null) {
            promoApp.imagePortrait = value;
        }
        
        // Priorita
        value = getTagValue("priority", element);
        if (value != null) {
            promoApp.priority = value;
        }
        
        // Typ titulku
        value = getTagValue("titleType", element);
        if (value != null) {
            promoApp.titleType = Integer.parseInt(value);
        }   
                
        // Hodnoceni
        value = getTagValue("rating", element);
        if (value != null) {
            promoApp.rating = Float.parseFloat(value);
        }
        
        // Zdarma
        value = getTagValue("free", element);
        if (value != null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so values like
            // "yes" or "1" mark the app as not free.
            promoApp.free = Boolean.parseBoolean(value);
        }        

        return promoApp;
    }
    
    // Pomocna funkce na vybrani obsahu tagu
    protected static String getTagValue(String tag, Element element) {
        String result = null;
        // getElementsByTagName searches all descendants in document order, so the first matching
        // element anywhere below wins, even one nested deeper.
        if (element.getElementsByTagName(tag) != null) {
            if (element.getElementsByTagName(tag).getLength() > 0) {
                NodeList nlList= element.getElementsByTagName(tag).item(0).getChildNodes(); 
                // The value is that element's first child: plain text gives the text, while an
                // empty element has no child and yields null, which leaves the field's default; a
                // child element also yields null.
                Node nodeValue = nlList.item(0);  
                
                if (nodeValue != null) {
                    result = nodeValue.getNodeValue();
                }
            }
        }
        
        return result;     
    }
    
    // Getry
    public String getName() {        
        return name;
    }      
    
    public String getBundleId() {        
        return bundleId;
    }  
    
    public String getUrl() {        
        return url;
    }  
    
    public String getImage() {        
        return image;
    } 
    
    public Float getRating() {        
        return rating;
    } 
    
    public boolean isFree() {        
        return free;
    }   
    
    public int getTitleType() {        
        return titleType;
    }    
    
    public String getImagePortrait() {        
        return imagePortrait;
    }   
    
    public String getImageIcon() {        
        return imageIcon;
    }   
}
