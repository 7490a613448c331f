package unnamed;

import java.util.Date;
import java.util.Random;

/**
 * Flickr client. Authenticates to the Flickr service and supports
 * some photo related functions.
 */
public final class FlickrClient
{
    /**
     * Error code that was encountered while executing the last call to the Flickr webservice.
     * Initially -1.
     */
    public int errorCode = -1;
    
    /**
     * Error message from the last executed call.
     */
    public String errorMessage;

    /**
     * Initializes a new instance of this class.
     * 
     * @param prefs settings storage to use.
     * @param apiKey Flickr API key
     * @param secret Flickr API secret
     */
    public FlickrClient(final SettingsStore prefs, final String apiKey, final String secret)
    {
        this.prefs = prefs;
        this.apiKey = apiKey;
        this.secret = secret;
        
        // An empty string means no token. Every other method tests for "" rather than null.
        this.authToken = this.prefs.getString("token", "");
    }

    /**
     * Clears (logs out) current token.
     */
    public final void clearToken()
    {
        this.prefs.putString("token", "");
        this.authToken = "";
    }

    /**
     * Tells if current instance has a <em>Flickr</em> authentication token.
     *
     * @return true if this instance has an authentication token, attained from
     *         file storage or allocated during runtime, false otherwise
     */
    public final boolean hasToken()
    {
        if (this.authToken.equals(""))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Exchanges given mini token to an authentication token and stores it to
     * a settings storage.
     *
     * @param miniToken to exchange to authentication token
     * @return true if success, false otherwise
     */
    public final boolean exchangeMiniToken(final String miniToken)
    {
        String errMsg = "";       
        String code = "";
        String response = "";
        
        this.miniToken = miniToken;
                
        try
        {
            // The signature base is the secret followed by each parameter name and value in
            // alphabetical order of name. Changing a parameter means updating both this string and
            // the query.
            this.signedBase = (this.secret) + "api_key" + (this.apiKey) + "methodflickr.auth.getFullTokenmini_token"+(this.miniToken);
            this.apiSig = Md5Signer.hash(this.signedBase);
            
            response = HttpClient.get("https://www.flickr.com/services/rest/?method=flickr.auth.getFullToken&api_key="+this.apiKey+"&mini_token="+this.miniToken+"&api_sig="+(this.apiSig));
            
            // The token is written to prefs even when it is empty, so a failed exchange also
            // clears any stored token in memory. It is only saved to storage on success.
            authToken = extractTagText(response, "token");
            this.prefs.putString("token", this.authToken);

            // This is a reference comparison. It works only because extractTagText returns the
            // literal "" on failure.
            if (authToken != "")
            {
                this.prefs.save(false);
                return true;
            }
            else
            {
                // Integer.parseInt throws when the err element is missing. The catch below then
                // turns that into false, leaving errorCode unchanged.
                errMsg = extractAttribute(response, "err","msg");
                code = extractAttribute(response, "err","code");
                this.errorMessage=errMsg;
                this.errorCode=Integer.parseInt(code);
                    
                System.out.println("errMsg:"+errMsg);
                System.out.println("code:"+this.errorCode);
                    
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Sets the geographic location of a photo.
     */
    public final boolean setPhotoLocation(String photoid, String lon, String lat)
    {
        String errMsg = "";
        String code = "";
        String response, resp = "";

        try
        {
            // The keys are concatenated in alphabetical order, api_key through photo_id, as the
            // signature requires.
            this.signedBase = (this.secret)+
                                "api_key"+(this.apiKey)+
                                "auth_token"+(this.authToken)+                            
                                "lat" + lat+
                                "lon" + lon+
                                "methodflickr.photos.geo.setLocation" +
                                "photo_id" + photoid;

            this.apiSig = Md5Signer.hash(this.signedBase);

            response = HttpClient.get("https://www.flickr.com/services/rest/?method=flickr.photos.geo.setLocation&api_key="+this.apiKey+"&auth_token="+this.authToken+"&photo_id="+photoid+"&lat="+lat+"&lon="+lon+"&api_sig="+(this.apiSig));

            resp = extractTagText(response, "resp");

            if (resp != "")
            {
                return true;                
            }
            else
            {
                errMsg = extractAttribute(response, "err","msg");
                code = extractAttribute(response, "err","code");
                this.errorMessage=errMsg;
                this.errorCode=Integer.parseInt(code);

                System.out.println("errMsg:"+errMsg);
                System.out.println("code:"+this.errorCode);
                    
                return false;
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            
            return false;
        }
    }

    /**
     * Uploads a photo to Flickr.
     *
     * @param photoData photo as byte array
     * @param title photo title
     * @param desc photo description
     * @param model added to the photo tags
     * @param hidden not used
     * @return photo id, or null if the upload failed
     */
    public final String uploadPhoto(byte[] photoData, String title, String desc,String model, boolean hidden) throws java.io.UnsupportedEncodingException
    {
        
        String errMsg = "";
        String code = "";
        String photoid = "";
        String tags = "j2memap cameraphone " + model;
        String isPublic = "1";
        String isFriend = "1";
        String isFamily = "1";
        
        // The optional fields are appended in alphabetical order: description, is_family,
        // is_friend, is_public, tags, title. An empty value is left out of both the signature and
        // the form.
        this.signedBase = (secret) + "api_key" + (apiKey) + "auth_token" + (authToken);

        if (desc != "")
        {
            this.signedBase += "description" + desc;
        }

        if (isFamily != "")
        {
            this.signedBase += "is_family" + isFamily;
        }

        if (isFriend != "")
        {
            this.signedBase += "is_friend" + isFriend;
        }

        if (isPublic != "")
        {
            this.signedBase += "is_public" + isPublic;
        }

        if (tags != "")
        {
            this.signedBase += "tags" + tags;
        }

        if (title != "")
        {
            this.signedBase += "title" + title;
        }
        
        this.apiSig = Md5Signer.hash(this.signedBase);

        String boundary = createBoundary();
        StringBuffer multipart = new StringBuffer();
        
        multipart.append(
                "--" + boundary +
                "\r\n"
                + "Content-Disposition: form-data; name=\"api_key\"\r\n" +
                "\r\n" + this.apiKey +
                "\r\n"
                + "--" + boundary +
                "\r\n"
                + "Content-Disposition: form-data; name=\"auth_token\"\r\n" +
                "\r\n" + this.authToken +
                "\r\n"
                + "--" + boundary +
                "\r\n"
                + "Content-Disposition: form-data; name=\"api_sig\"\r\n" +
                "\r\n" + this.apiSig +
                "\r\n");

        if (title != "")
        {
            multipart.append(
                    "--" + boundary +
                    "\r\n"
                    + "Content-Disposition: form-data; name=\"title\"\r\n" +
                    "\r\n" + title +
                    "\r\n");
        }

        if (desc != "")
        {
            multipart.append(
                    "--" + boundary +
                    "\r\n"
                    + "Content-Disposition: form-data; name=\"description\"\r\n" +
                    "\r\n" + desc +
                    "\r\n");
        }

        if (tags != "")
        {
            multipart.append(
                    "--" + boundary +
                    "\r\n"
                    + "Content-Disposition: form-data; name=\"tags\"\r\n" +
                    "\r\n" + tags +
                    "\r\n");
        }

        if (isPublic != "")
        {
            multipart.append(
                    "--" + boundary +
                    "\r\n"
                    + "Content-Disposition: form-data; name=\"is_public\"\r\n" +
                    "\r\n" + isPublic +
                    "\r\n");
        }

        if (isFriend != "")
        {
            multipart.append(
                    "--" + boundary +
                    "\r\n"
                    + "Content-Disposition: form-data; name=\"is_friend\"\r\n" +
                    "\r\n" + isFriend +
                    "\r\n");
        }

        if (isFamily != "")
        {
            multipart.append(
                    "--" + boundary +
                    "\r\n"
                    + "Content-Disposition: form-data; name=\"is_family\"\r\n" +
                    "\r\n" + isFamily +
                    "\r\n");
        }

        multipart.append("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; "
                + "name=\"photo\"; "
                + "filename=\"test.jpg\"\r\n"
                + "Content-Type: image/jpeg"
                + "\r\n" + "\r\n");
               
        // The JPEG bytes become chars one for one (ISO-8859-1, a CLDC phone's default encoding).
        // The body passes to postMultipart as a String.
        multipart.append(new String(photoData, "ISO-8859-1"));
        multipart.append("\r\n--" + boundary + "--\r\n");
        
        String response = HttpClient.postMultipart(multipart.toString(),"https://www.flickr.com/services/upload/",boundary);
        
        System.out.println(response);
        photoid = extractTagText(response, "photoid");
        
        // On failure the method returns null, and errorCode and errorMessage are set. A reply
        // without an err element leaves errorCode unchanged, as the other calls do.
        if(photoid.equals("")){
            errMsg = extractAttribute(response, "err","msg");
            code = extractAttribute(response, "err","code");
            this.errorMessage=errMsg;
            try {
                this.errorCode=Integer.parseInt(code);
            } catch (NumberFormatException e) {
            }
                    
            System.out.println("errMsg:"+errMsg);
            System.out.println("code:"+this.errorCode);
            photoid=null;
        }
        return photoid;
    }

    /**
     * Extracts text from a tag like <td>bla bla</td>
     * @param resp text to search
     * @param tag tag name, e.g. token
     * @return the text between the tags, e.g. thetokentext, or an empty string
     */
    private static String extractTagText(final String resp, final String tag)
    {
        // Only the first begin tag and the first end tag are used. Nested or repeated tags yield
        // the text up to the first closing tag.
        String begTag = "<" + tag + ">";
        String endTag = "</" + tag + ">";
        
        if ((resp.indexOf(begTag)> -1) && (resp.indexOf(endTag) > -1))
        {
            // Do test if there are 0 characters between the tags.
            if (resp.indexOf(begTag) + begTag.length() < resp.indexOf(endTag))
            {
                return resp.substring(resp.indexOf(begTag) + begTag.length(), resp.indexOf(endTag));
            }
            else
            {
                return "";
            }
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Extracts the value of an attribute of the first element with the given name.
     * Returns an empty string if it is not found.
     */
    private static String extractAttribute(final String resp, final String el, final String attr)
    {
        String tBegAttr = "";
        String tEndAttr = "";
        String tAttrEnd = "";
        
        tBegAttr = "<" + el;
        // The search ends at the first "/>" in the whole response, so the element must be
        // self-closing and come before any other "/>".
        tEndAttr = "/>";
        tAttrEnd = attr+"=\"";
        
        if ((resp.indexOf(tBegAttr)> -1) && (resp.indexOf(tEndAttr) > -1))
        {
            // Do test if there are 0 characters between the attributes.
            if (resp.indexOf(tBegAttr) + tBegAttr.length() < resp.indexOf(tEndAttr))
            {
                tBegAttr = resp.substring(resp.indexOf(tBegAttr)+tBegAttr.length(),resp.indexOf(tEndAttr));
                System.out.println(tBegAttr);
                
                if ((tBegAttr.indexOf(tAttrEnd)> -1) && (tBegAttr.indexOf("\"",tBegAttr.indexOf(tAttrEnd)) > -1))
                {
                    // For msg, given ` code="100" msg="Bad"`, it finds `msg="` and returns the
                    // text up to the next quote, giving "Bad".
                    if (tBegAttr.indexOf(tAttrEnd) + tAttrEnd.length() < tBegAttr.indexOf("\"",tBegAttr.indexOf(tAttrEnd)+tAttrEnd.length()))
                    {
                        System.out.println((tBegAttr.indexOf(tAttrEnd) + tAttrEnd.length())+"\n"+tBegAttr.indexOf("\"",tBegAttr.indexOf(tAttrEnd)+tAttrEnd.length()));
                        return tBegAttr.substring(tBegAttr.indexOf(tAttrEnd) + tAttrEnd.length(), tBegAttr.indexOf("\"",tBegAttr.indexOf(tAttrEnd)+tAttrEnd.length()));
                        
                    }
                    else
                    {
                        return "";
                    }
                }   
                else
                {
                    return "";
                }
            }
            else
            {
                return "";
            }
        }
        else
        {
            return "";
        }            
    }
    
    /**
     * Generates and returns a random multipart boundary string.
     *
     * @return the boundary string
     */
    private static String createBoundary()
    {
        String boundary = "";       
        
        Random generator = new Random();
        // Seeded from the clock, so two boundaries made in the same millisecond are equal.
        generator.setSeed(new Date().getTime());

        boundary += Integer.toHexString(generator.nextInt());
        boundary += Integer.toHexString(generator.nextInt());
        // Each hex half is 1 to 8 chars long, and the first 4 chars are dropped. This needs at
        // least 5 chars in total, or substring throws.
        boundary = "---------------------------" + boundary.substring(4);

        return boundary;
    }

    /** Application program interface key to be used with all requests to the Flickr webservice. */
    private String apiKey;
    
    /** Secret to be used when signing requests to the Flickr webservice. */
    private String secret;
    
    /** Token used when accessing the Flickr webservice. */
    private String authToken;
    private String miniToken;
    
    /** Object to store and retrieve persisted settings. */
    private SettingsStore prefs;
    
    /** Signature used whith some Flickr API functions. */
    private String apiSig;
    
    /** Signed base used with several Flickr API functions. */
    private String signedBase;
}
