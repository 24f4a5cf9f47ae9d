/*
 * Keeps ad and cross-promotion settings (delays, an ads-enabled flag, and one promoted app with
 * its image and icon) in static fields, which each setter also writes to a private
 * SharedPreferences file. init(context) and then loadSettings() must run before any setter,
 * because prefs is null until then, and refreshIfNeeded does both on its first call. When the
 * six-hour interval has passed and a network is up, fetchSettings reads a remote XML document;
 * otherwise, or on failure, cached values are restored. The chosen promo's images download through
 * ImageDownloader and come back through onImageLoaded, and canShowAd gates display using the
 * stored timestamps.
 */
package com.galmetra.periodtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class RemoteConfig implements ImageCallback {
    static RemoteConfig instance;
    /**
     * Created during class initialization. The private constructor also stores it in instance, so
     * both fields name one object, which fetchSettings passes to ImageDownloader as the callback.
     */
    private static final RemoteConfig instanceHolder = new RemoteConfig();

    protected static boolean initialized = false;
    protected static String configUrl = "https://data.promo.example/req/apps/list2/android/com.galmetra.periodtracker";
    protected static int refreshInterval = 21600000; //6 hours in millis
    /**
     * Starts at 0, so isRefreshDue returns true until loadSettings restores a stored time or a
     * fetch succeeds.
     */
    protected static long lastRefresh = 0;
    protected static long defaultLastRefresh = 0;
    protected static boolean remoteConfigLoaded = false;
    protected static Context appContext;

    protected static boolean defaultAdsEnabled = true;
    protected static long defaultDialogDelay = 30000;
    protected static long defaultInterstitialDelay = 60000;
    protected static boolean adsEnabled;
    protected static long dialogDelay;
    protected static long interstitialDelay;
    protected static PromoApp defaultPromo = null;
    protected static PromoApp currentPromo;
    protected static SharedPreferences prefs;
    protected static long lastDialogShow;
    protected static long lastPromoShow = 0;
    protected static long lastBackPressedPromoShow = 0;
    protected static long defaultBackPressedPromoDelay = 60000;
    protected static long defaultPromoDelay = 60000;
    protected static long backPressedPromoDelay;
    protected static long promoDelay;
    protected static String installedPromoPackage = null;
    protected static long promoInstallTime = 0;
    protected static long installExpiry = 1000*60*60*2;//2 часа
    protected static Bitmap promoImage;
    protected static Bitmap promoIcon;

    protected static PackageManager packageManager;
    protected static String prefsName = "appDynamicSettings";
    protected static String keyLastRefresh = "lastRefresh";
    protected static String keyIsRemoteConfig = "isRemoteConfig";
    /**
     * The keys passed to getXmlValue serve both as tag names in the remote XML and as preference
     * keys. Changing one changes what is read from the server and leaves the cached value under
     * the old key.
     */
    protected static String keyMinimalSecondsBetweenDialogs = "minimalSecondsBetweenDailogs";
    protected static String keyLastShowDialog = "lastShowDialog";
    protected static String keyMinimalSecondsBetweenInterstitials = "minimalSecondsBetweenInterstitials";
    protected static String keyAdsEnabled = "adsEnabled";

    protected static String keyAppsPromo = "appsPromo";

    protected static String keyAppsPromoLastShow = "appsPromoLastShow";
    protected static String keyAppsPromoLastShowOnBackPressed = "appsPromoLastShowOnBackPressed";
    protected static String keyMinimalSecondsBetweenPromo = "minimalSecondsBetweenPromo";
    protected static String keyMinimalSecondsBetweenPromoOnBackPressed = "minimalSecondsBetweenPromoOnBackPressed";
    protected static String keyAppsPromoInstallBundleId = "appsPromoInstallBundeId";
    protected static String keyAppsPromoInstallTime = "appsPromoInstallTime";
    protected static String keyAppsPromoImage = "appsPromoImage";
    protected static String keyAppsPromoIcon = "appsPromoIcon";

    private RemoteConfig() {
        instance = this;
    }
    static RemoteConfig getInstance(){
        return instanceHolder;
    }
    /**
     * Returns the value of the first child node of the first descendant element with this name,
     * e.g. "45" for an element holding the text 45. Returns null if the tag is missing or empty.
     */
    protected static String getXmlValue(String name, Element element){
        String retVal = null;
        if(element.getElementsByTagName(name)!=null && element.getElementsByTagName(name).getLength() > 0) {
            Node value = element.getElementsByTagName(name).item(0).getChildNodes().item(0);
            if (value != null) {
                retVal = value.getNodeValue();
            }
        }
        return retVal;
    }
    public static void setLastRefresh(long lastRefresh){
        // Like every setter here, this commits synchronously to prefs and then updates the static
        // field, so prefs must already be loaded.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(keyLastRefresh, lastRefresh);
        editor.commit();
        RemoteConfig.lastRefresh = lastRefresh;
    }
    public static void init(Context context){
        // Sets the flag before prefs exists, so loadSettings still has to run before any setter
        // can be used.
        initialized = true;
        appContext = context;
        packageManager = appContext.getPackageManager();
    }
    public static void setPromoImage(Bitmap promoImage){
        PromoApp promo = getCurrentPromo();

        if(promo != null && (promo.getImage()!= null || promo.getImagePortrait() != null)){
            String[] urlSplit = (promo.getImagePortrait() != null ? promo.getImagePortrait() : promo.getImage()).split("\\.");
            String format = urlSplit[urlSplit.length - 1];
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            if (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg")) {
                promoImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } else {
                promoImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }

            byte[] byte_arr = stream.toByteArray();
            // Stored as Base64 text so loadCachedSettings can rebuild the bitmap without
            // downloading it again. With no current promo or no image URL, the bitmap is simply
            // dropped.
            String imageStr = Base64.encodeToString(byte_arr, Base64.DEFAULT);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(keyAppsPromoImage, imageStr);
            editor.commit();
            RemoteConfig.promoImage = promoImage;
        }
    }
    /**
     * The promo is serialized with Gson, and a null promo is stored as the text "null", which
     * loadCachedSettings reads back as a null object.
     */
    public static void setPromo(PromoApp promo){
        currentPromo = promo;
        Gson gson = new Gson();
        String json = gson.toJson(promo);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyAppsPromo, json);
        editor.commit();
    }
    /**
     * SharedPreferences treats a null string as removal, so clearExpiredPromo erases the stored id
     * through this setter.
     */
    public static void setInstalledPromoPackage(String installedPromoPackage){

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyAppsPromoInstallBundleId, installedPromoPackage);
        editor.commit();

        RemoteConfig.installedPromoPackage = installedPromoPackage;
    }
    public static void setAdsEnabled(boolean adsEnabled){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(keyAdsEnabled, adsEnabled);
        editor.commit();
        RemoteConfig.adsEnabled = adsEnabled;
    }

    //adType: 1 - regular promo, 2 - promo on back pressed
    public static boolean canShowAd(int adType){
        // Returns false when there is no promo, its package is installed, or adType is neither 1
        // nor 2. Otherwise, the type's own delay must have passed since its own last show, and the
        // default delays must have passed since the other type's last show and the last dialog.
        // For example, with promoDelay at 60000 and lastPromoShow 30000 ms ago, type 1 is refused.
        boolean retval = false;
        PromoApp promo = getCurrentPromo();

        if(promo != null && !isPackageInstalled(promo.getBundleId(), packageManager)){
            long now = System.currentTimeMillis();
            if( (adType == 1 && ( ( promoDelay + lastPromoShow )<=now &&
                    (defaultPromoDelay + lastBackPressedPromoShow )<=now  && (defaultDialogDelay + lastDialogShow) <= now )) ||
                    (adType == 2 && ( ( backPressedPromoDelay + lastBackPressedPromoShow )<=now &&
                            (defaultPromoDelay + lastPromoShow )<=now && (defaultDialogDelay + lastDialogShow) <= now ))
                    ) {
                retval = true;
            }
        }

        return retval;
    }
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not present, which leaves
     * the result false.
     */
    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        boolean retval = false;

        try{
            packageManager.getPackageInfo(packagename, 0);
            retval = true;
        }
        catch(PackageManager.NameNotFoundException e) {}

        return retval;
    }
    public static void loadSettings(){
        // Opened first because every setter below writes through prefs.
        prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // Restoring the timestamps through their setters writes the same values back to prefs.
        setLastRefresh(prefs.getLong(keyLastRefresh, defaultLastRefresh));
        setLastDialogShow(prefs.getLong(keyLastShowDialog, 0));
        setLastPromoShow(prefs.getLong(keyAppsPromoLastShow, 0));
        setLastBackPressedPromoShow(prefs.getLong(keyAppsPromoLastShowOnBackPressed, 0));

        if(isRefreshDue()) {
            if(isNetworkAvailable()){
                // Install bookkeeping is restored before fetching because fetchSettings uses it to
                // skip a recently installed promo. The fetch runs on the calling thread.
                setInstalledPromoPackage(prefs.getString(keyAppsPromoInstallBundleId, null));
                setPromoInstallTime(prefs.getLong(keyAppsPromoInstallTime, 0));
                fetchSettings();
            }
            else{
                loadCachedSettings();
            }
        }
        else{
            loadCachedSettings();
        }
    }
    public static void setInterstitialDelay(long interstitialDelay){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(keyMinimalSecondsBetweenInterstitials, interstitialDelay);
        editor.commit();
        RemoteConfig.interstitialDelay = interstitialDelay;
    }
    public static void refreshIfNeeded(Context appContext){
        // The first call only initializes and loads, which may itself fetch. Later calls fetch on
        // a background thread when a refresh is due and a network is up, and otherwise do nothing.
        if(isRefreshDue() && RemoteConfig.isInitialized()){
            if(isNetworkAvailable()) {
                refresh();
            }
        }
        else if(!RemoteConfig.isInitialized()){
            init(appContext);
            loadSettings();
        }
    }
    public static void setPromoIcon(Bitmap promoIcon){
        PromoApp promo = getCurrentPromo();

        if(promo != null && promo.getImageIcon()!= null){
            // The format is chosen from the icon URL's extension, the same way as in
            // setPromoImage.
            String[] urlSplit = promo.getImageIcon().split("\\.");
            String format = urlSplit[urlSplit.length - 1];
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            if (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg")) {
                promoIcon.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } else {
                promoIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }

            byte[] byte_arr = stream.toByteArray();
            String imageStr = Base64.encodeToString(byte_arr, Base64.DEFAULT);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(keyAppsPromoIcon, imageStr);
            editor.commit();
            RemoteConfig.promoIcon = promoIcon;
        }
    }
    public static void setLastPromoShow(long lastPromoShow){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(keyAppsPromoLastShow, lastPromoShow);
        editor.commit();
        RemoteConfig.lastPromoShow = lastPromoShow;
    }
    protected static boolean isRefreshDue(){
        boolean retval = false;
        long now = System.currentTimeMillis();
        // Due once lastRefresh + 21,600,000 ms is at or before now, e.g. a refresh at time T
        // becomes due at T plus six hours.
        if( (lastRefresh + refreshInterval)<=now){
            retval = true;
        }
        return retval;
    }
    protected static void fetchSettings(){
        try{
            // Allows network calls on the current thread, which may be the thread loadSettings was
            // called on. On a refresh() thread, only that thread's policy changes.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            URL url = new URL(configUrl);
            URLConnection conn = url.openConnection();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            Document doc;
            try (InputStream stream = conn.getInputStream()) {
                doc = docBuilder.parse(stream);
            }

            // Each settings2 element is applied in turn, so when there are several, the last one's
            // values are kept.
            NodeList nodes = doc.getElementsByTagName("settings2");

            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);

                String sDialogDelay = getXmlValue(keyMinimalSecondsBetweenDialogs, element);

                // Remote values are in seconds and are stored as milliseconds, e.g. "45" becomes
                // 45000. A missing tag falls back to the default.
                if(sDialogDelay!=null)
                    setDialogDelay(Long.parseLong(sDialogDelay)*1000);
                else
                    setDialogDelay(defaultDialogDelay);

                String sInterstitialDelay = getXmlValue(keyMinimalSecondsBetweenInterstitials, element);

                if(sInterstitialDelay!=null)
                    setInterstitialDelay((Integer.parseInt(sInterstitialDelay)*1000));
                else
                    setInterstitialDelay(defaultInterstitialDelay);

                String sAdsEnabled = getXmlValue(keyAdsEnabled, element);

                if(sAdsEnabled!=null)
                    setAdsEnabled(Boolean.parseBoolean(sAdsEnabled));
                else
                    setAdsEnabled(defaultAdsEnabled);

                String sPromoDelay =  getXmlValue(keyMinimalSecondsBetweenPromo, element);

                if(sPromoDelay != null){
                    setPromoDelay( (Integer.parseInt(sPromoDelay)*1000) );
                }
                else{
                    setPromoDelay(defaultPromoDelay);
                }

                sPromoDelay =  getXmlValue(keyMinimalSecondsBetweenPromoOnBackPressed, element);

                if(sPromoDelay != null){
                    setBackPressedPromoDelay( Integer.parseInt(sPromoDelay)*1000 );
                }
                else{
                    // A missing back-pressed tag uses defaultPromoDelay, and both defaults are
                    // 60000.
                    setBackPressedPromoDelay(defaultPromoDelay);
                }
            }

            // The promo is reset to defaultPromo first, so if no app qualifies, no promo is kept.
            // Expired install records are cleared before selection so they stop excluding an app.
            setPromo(defaultPromo);
            clearExpiredPromo();

            NodeList appsList = doc.getElementsByTagName("app");

            for(int i = 0; i < appsList.getLength(); i++){
                Element appNode = (Element) appsList.item(i);
                PromoApp promo = PromoApp.fromElement(appNode);

                // An app qualifies if it has a bundle id, is not installed, and differs from the
                // recorded installed package. The first match wins.
                if(promo.getBundleId() != null && !isPackageInstalled(promo.getBundleId(), packageManager)
                        && ( getInstalledPromoPackage() == null ||
                        (getInstalledPromoPackage() != null && !getInstalledPromoPackage().equals(promo.getBundleId()) ))
                        ){
                    if(promo.getImage() != null || promo.getImagePortrait() != null){
                        String imageUrl = promo.getImagePortrait() != null ? promo.getImagePortrait() : promo.getImage();
                        // The old image and icon are cleared before the downloads start, so the
                        // previous promo's artwork is not kept for the new one. The results are
                        // handled later in onImageLoaded, using whichever promo is current at that
                        // time.
                        clearPromoImage();
                        new ImageDownloader(RemoteConfig.instance, keyAppsPromoImage).execute(new String[]{imageUrl});
                    }

                    if(promo.getImageIcon() != null){
                        clearPromoIcon();
                        new ImageDownloader(RemoteConfig.instance, keyAppsPromoIcon).execute(new String[]{promo.getImageIcon()});
                    }

                    setPromo(promo);
                    break;
                }
            }

            // Recorded only on success. Any exception goes to the catch and falls back to the
            // cache, leaving lastRefresh unchanged, so the next check still finds a refresh due.
            setLastRefresh(System.currentTimeMillis());
        }
        catch(Exception e){
            e.printStackTrace();
            loadCachedSettings();
        }
    }
    public static void setLastBackPressedPromoShow(long lastBackPressedPromoShow){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(keyAppsPromoLastShowOnBackPressed, lastBackPressedPromoShow);
        editor.commit();
        RemoteConfig.lastBackPressedPromoShow = lastBackPressedPromoShow;
    }
    public static void refresh(){
        // Runs fetchSettings on a new thread, so the static fields and prefs are written from that
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchSettings();
            }
        }).start();
    }
    public static void setBackPressedPromoDelay(long backPressedPromoDelay){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(keyMinimalSecondsBetweenPromoOnBackPressed, backPressedPromoDelay);
        editor.commit();
        RemoteConfig.backPressedPromoDelay = backPressedPromoDelay;
    }
    protected static void loadCachedSettings(){
        // Each cached value goes back through its setter, with the default when a key is absent,
        // so prefs ends up holding a full set of values.
        setDialogDelay(prefs.getLong(keyMinimalSecondsBetweenDialogs, defaultDialogDelay));
        setAdsEnabled(prefs.getBoolean(keyAdsEnabled, defaultAdsEnabled));
        setInterstitialDelay(prefs.getLong(keyMinimalSecondsBetweenInterstitials, defaultInterstitialDelay));
        setPromoDelay(prefs.getLong(keyMinimalSecondsBetweenPromo, defaultPromoDelay));
        setBackPressedPromoDelay(prefs.getLong(keyMinimalSecondsBetweenPromoOnBackPressed, defaultBackPressedPromoDelay));
        setInstalledPromoPackage(prefs.getString(keyAppsPromoInstallBundleId, null));
        setPromoInstallTime(prefs.getLong(keyAppsPromoInstallTime, 0));

        clearExpiredPromo();

        // An empty string means no image, which is what clearPromoImage writes.
        String imageString = prefs.getString(keyAppsPromoImage, "");

        if(!imageString.isEmpty()) {
            byte[] decodedString = Base64.decode(imageString, Base64.DEFAULT);
            promoImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }

        String iconString = prefs.getString(keyAppsPromoIcon, "");

        if(!iconString.isEmpty()) {
            byte[] decodedString = Base64.decode(iconString, Base64.DEFAULT);
            promoIcon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }


        String promoString = prefs.getString(keyAppsPromo, null);
        // With no cached promo, the current one is left unchanged. Otherwise it is reset, then
        // replaced only by a cached app that is still not installed.
        if(promoString!=null) {
            setPromo(defaultPromo);
            Gson gson = new Gson();
            PromoApp promo = gson.fromJson(promoString, PromoApp.class);
            if(promo != null && !isPackageInstalled(promo.getBundleId(), packageManager)){
                setPromo(promo);
            }
        }
    }
    public static void setPromoDelay(long promoDelay){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(keyMinimalSecondsBetweenPromo, promoDelay);
        editor.commit();
        RemoteConfig.promoDelay = promoDelay;
    }
    public static void clearExpiredPromo(){
        // A recorded install is dropped once more than installExpiry has passed, e.g. one recorded
        // at T clears after T + 7,200,000 ms. A time of 0 means no install is recorded.
        if(getPromoInstallTime() > 0 && (System.currentTimeMillis()) > (getPromoInstallTime()+installExpiry) ){
            setInstalledPromoPackage(null);
            setPromoInstallTime(0);
        }
    }
    public static void setPromoInstallTime(long promoInstallTime){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(keyAppsPromoInstallTime, promoInstallTime);
        editor.commit();
        RemoteConfig.promoInstallTime = promoInstallTime;
    }
    public static void setDialogDelay(long dialogDelay){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(keyMinimalSecondsBetweenDialogs, dialogDelay);
        editor.commit();
        RemoteConfig.dialogDelay = dialogDelay;
    }
    public static boolean isInitialized(){
        return initialized;
    }
    public static void setLastDialogShow(long lastDialogShow){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(keyLastShowDialog, lastDialogShow);
        editor.commit();
        RemoteConfig.lastDialogShow = lastDialogShow;
    }
    public static boolean isNetworkAvailable() {
        // Returns false when there is no active network or it is not connected.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    public static boolean isAdsEnabled(){
        return adsEnabled;
    }
    public static long getInterstitialDelay(){return interstitialDelay;}
    public static PromoApp getCurrentPromo(){return  currentPromo;}
    public static String getInstalledPromoPackage(){return installedPromoPackage;}
    public static long getPromoInstallTime(){return promoInstallTime;}
    public static Bitmap getPromoImage(){
        return promoImage;
    }
    public static Bitmap getPromoIcon(){
        return promoIcon;
    }
    public static long getDialogDelay(){
        return dialogDelay;
    }
    public static long getLastDialogShow(){
        return lastDialogShow;
    }
    public static void clearPromoImage(){
        SharedPreferences.Editor editor = prefs.edit();
        // Writes an empty string rather than removing the key, which matches the isEmpty check in
        // loadCachedSettings.
        editor.putString(keyAppsPromoImage, "");
        editor.commit();
        promoImage = null;
    }
    public static void clearPromoIcon(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyAppsPromoIcon, "");
        editor.commit();
        promoIcon = null;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String resultKey) {
        if(bitmap == null) //the download failed
            return;
        // Keys are compared case-insensitively, and any other key is ignored.
        if(resultKey.equalsIgnoreCase(keyAppsPromoImage))
            setPromoImage(bitmap);
        else if(resultKey.equalsIgnoreCase(keyAppsPromoIcon))
            setPromoIcon(bitmap);
    }
}
