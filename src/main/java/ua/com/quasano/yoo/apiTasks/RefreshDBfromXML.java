/*
 * Downloads an XML offer feed, parses it with SAX into lists of actions and addresses, and on
 * success replaces all stored actions with them. Progress goes to the optional Listener: 10 and 20
 * when the database already holds data, then 20 to 90 as offers are parsed, then 100 once the
 * nested GetTaxonomy task has fetched and stored taxonomy terms. onPostExecute starts GetTaxonomy
 * whether or not the feed was read, and its end also fires the optional CallbackActivity, so both
 * setters must be called before execute.
 */
package ua.com.quasano.yoo.apiTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.models.AddressModel;
import ua.com.quasano.yoo.models.TaxonomyModel;
import ua.com.quasano.yoo.utilities.DBHelper;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class RefreshDBfromXML extends AsyncTask<String, Integer, String> {

    /**
     * Filled by the parser on the worker thread and written to the database in onPostExecute,
     * which runs after doInBackground returns.
     */
    List<ActionsModel> actionsList = new ArrayList<>();
    List<AddressModel> addressList = new ArrayList<>();
    private DBHelper dbHelper;
    private Context mCon;
    /**
     * Id of the offer being parsed. Addresses take it as their action id, and the error log and
     * analytics event report it, so a failure names the last offer reached.
     */
    private int actionId = 0;
    private Tracker t;
    private CallbackActivity mCallback = null;
    private Listener mListener = null;

    public RefreshDBfromXML(Context con, Tracker t) {
        mCon = con;
        this.t = t;
    }

    public void setCallbackActivity(CallbackActivity ca) {
        mCallback = ca;
    }

    public void setOnProgressUpdateListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        // Created here and reused by onPostExecute and GetTaxonomy, both of which run after this
        // method.
        dbHelper = new DBHelper(mCon);

        if (!dbHelper.isDBEmpty()) {
            // These calls, and those from the parser, run on the worker thread rather than the UI
            // thread.
            if (mListener != null) mListener.onProgressUpdate(10);
            if (mListener != null) mListener.onProgressUpdate(20);
        }
        BufferedReader br = null;
        try {
            //получаем XML
            br = getXmlFromUrl(params[0]);
            InputSource is = new InputSource(br);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which every element check below
            // switches on.
            factory.setNamespaceAware(true);
            SAXParser sp = factory.newSAXParser();
            XMLReader reader = sp.getXMLReader();
            // external entities are never loaded
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    return new InputSource(new StringReader(""));
                }
            });
            DefaultHandler dHandler = new DefaultHandler() {


                // Replaced at each start tag and extended by characters. At an end tag it
                // therefore holds only the text after the latest start tag, which for leaf
                // elements such as name or picture is their content.
                StringBuilder builder;
                int totalActions = 0;
                int actionCounter = 0;
                ActionsModel actionsValues = null;
                AddressModel addressValues = null;
                private boolean inOffer = false;
                private boolean inAddress = false;
                private int category = 0;

                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) throws SAXException {
                    builder = new StringBuilder();
                    switch (localName) {
                        case "offer":
                            actionsValues = new ActionsModel();
                            inOffer = true;
                            // Every attribute read here is required. A missing one passes null to
                            // parseInt, which throws and aborts the whole parse, so nothing from
                            // the feed is stored.
                            actionId = Integer.parseInt(attributes.getValue("id"));
                            actionsValues.setActionId(actionId);
                            actionsValues.setWeight(Integer.parseInt(attributes.getValue("weight")));
                            actionsValues.setCreated(Integer.parseInt(attributes.getValue("created")));
                            actionsValues.setUahDiscount(Integer.parseInt(attributes.getValue("is_uah_discount")));
                            category = Integer.parseInt(attributes.getValue("category"));
                            actionsValues.setCategory(category);
                            actionsValues.setOldPrice(Integer.parseInt(attributes.getValue("price")));
                            actionsValues.setDiscount(Integer.parseInt(attributes.getValue("discount")));
                            actionsValues.setPriceWithDiscount(Integer.parseInt(attributes.getValue("discountprice")));
                            actionsValues.setPriceCoupon(Integer.parseInt(attributes.getValue("pricecoupon")));
                            break;
                        case "address":
                            addressValues = new AddressModel();
                            // Coordinates are "latitude,longitude": "50.45,30.52" gives 50.45 and
                            // 30.52.
                            String[] coordinates = attributes.getValue("coordinates").split(",");
                            addressValues.setLatitude(Double.parseDouble(coordinates[0]));
                            addressValues.setLongitude(Double.parseDouble(coordinates[1]));
                            break;
                        case "discounts":
                            // This count is the denominator for progress, so the discounts element
                            // has to come before the offers.
                            totalActions = Integer.parseInt(attributes.getValue("count"));
                            break;
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName)
                        throws SAXException {
                    if (localName.equals("offer")) {
                        actionsList.add(actionsValues);
                        actionCounter++;
                        // Maps progress into 20 to 90 with integer math. For example, offer 35 of
                        // 70 gives 35 * 70 / 70 + 20 = 55, and the last offer gives 90.
                        if (mListener != null) mListener.onProgressUpdate(actionCounter * 70 / totalActions + 20);
                    } else if (localName.equalsIgnoreCase("name")) {
                        // Only the first name inside an offer becomes its title, because inOffer
                        // is cleared after it.
                        if (inOffer) {
                            actionsValues.setOfferName(builder.toString());
                            inOffer = false;
                        }
                        if (inAddress) {
                            addressValues.setAddress(builder.toString());
                            inAddress = false;
                        }
                    } else if (localName.equalsIgnoreCase("region")) {
                        actionsValues.setCity(builder.toString());
                    } else if (localName.equalsIgnoreCase("picture")) {
                        actionsValues.setSmallImageURL(builder.toString());
                    } else if (localName.equalsIgnoreCase("large_picture")) {
                        actionsValues.setLargeImageURL(builder.toString());
                    } else if (localName.equalsIgnoreCase("address")) {
                        // Each address is linked to the enclosing offer through the id and
                        // category recorded at that offer's start tag.
                        addressValues.setActionId(actionId);
                        addressValues.setCategory(category);
                        addressValues.setAddress(builder.toString());
                        addressList.add(addressValues);
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    // SAX may split one text node across several calls, so each chunk is appended
                    // rather than assigned.
                    builder.append(ch, start, length);
                }
            };
            reader.setContentHandler(dHandler);
            reader.parse(is);
            // The URL is returned only as a non-null success marker for onPostExecute.
            return params[0];
        } catch (Exception e) {
            Log.e("Actions" + actionId, "Exception parse xml :" + e);
            t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription("Error in XML: " + actionId)
                    .setFatal(false)
                    .build());
            e.printStackTrace();
        } finally {
            // The reader is closed on success and on failure.
            if (br != null) try { br.close(); } catch (IOException ignored) { }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // Started before the null check, so progress 100 and the callback still arrive when the
        // feed fails.
        new GetTaxonomy().execute();
        if (s == null) { // the feed was not read whole: the stored actions stay
            new MyToaster(mCon, MyToaster.ERROR, Toast.LENGTH_LONG, mCon.getString(R.string.cannot_connect_server), 0, 0).showToast();
            return;
        }
        // The update time is written, and the stored actions replaced, only when the feed was
        // parsed whole.
        SharedPreferences pref = mCon.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("dbUpdateTime", System.currentTimeMillis());
        editor.apply();
        dbHelper.deleteAllActions();
        dbHelper.insertActionsAddresses(actionsList, addressList);
    }

    /**
     * Returns a reader over the response body, or null on a non-200 code or any exception, which
     * is printed. The caller closes the reader.
     */
    public static BufferedReader getXmlFromUrl(String urlString) {

        BufferedReader buffer = null;
        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream stream = httpConnection.getInputStream();
                buffer = new BufferedReader(new InputStreamReader(stream));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buffer;

    }

    public interface CallbackActivity {
        void activityCallback();
    }

    /**
     * Uses the outer task's context, dbHelper, listener and callback, and forms the last step of a
     * refresh.
     */
    private class GetTaxonomy extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String token = SharedPrefUtil.getAccessTokenFromShared(mCon);
            // An empty access token falls back to the request token. The signature is computed
            // over whichever token is used, followed by the nonce.
            if (token.isEmpty())
                token = SharedPrefUtil.getRequestTokenFromShared(mCon);
            String nonce = NetworkUtil.generateNonce();
            String signature = NetworkUtil.computeSignature(mCon, token + nonce);
            String response;
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("TOKEN", token)
                    .appendQueryParameter("YOO_NONCE", nonce)
                    .appendQueryParameter("YOO_SIGNATURE", signature)
                    .appendQueryParameter("parameters[vid]", "3");
            // Produces the percent-encoded query string, such as TOKEN=...&YOO_NONCE=..., which is
            // appended after the taxonomy_term path.
            String query = builder.build().getEncodedQuery();
            try {
                response = NetworkUtil.sendGetRequest(mCon.getString(R.string.domain_url) + "yoo/taxonomy_term?" + query);
            } catch (IOException e) {
                e.printStackTrace();
                // An empty reply makes JSONArray throw below, so nothing is inserted, but progress
                // 100 and the callback still follow.
                response = "";
            }
            return response;
        }

        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            List<TaxonomyModel> taxonomyList = new ArrayList<>();
            try {
                JSONArray result = new JSONArray(s);
                for (int i = 0; i < result.length(); i++) {
                    // Each element needs integer vid, tid and weight and a string name. One bad
                    // element stops the loop before insertTaxonomies, so no terms are stored for
                    // that run.
                    taxonomyList.add(new TaxonomyModel(result.getJSONObject(i).getInt("vid"), result.getJSONObject(i).getInt("tid"), result.getJSONObject(i).getInt("weight"), result.getJSONObject(i).getString("name")));
                }
                dbHelper.insertTaxonomies(taxonomyList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mListener != null) mListener.onProgressUpdate(100);
            if (mCallback != null) {
                mCallback.activityCallback();
            }
        }
    }

    public interface Listener {
        void onProgressUpdate(int progress);
    }
}
