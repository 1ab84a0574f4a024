/*
 * Talks to a networked measurement device over HTTP and shapes the JSON configuration exchanged
 * with it. One method GETs the device's configuration and another checks that its first module is
 * a supported type. A third builds a new configuration from stored preferences and the device's
 * own entries, and a fourth POSTs it as a multipart request together with two bundled asset files;
 * each step's JSONObject output fits the next step's input. A last method writes the timing values
 * from a returned configuration back to preferences. The class holds no instance state: failures
 * go into the caller's Error object, and settings live in application preferences.
 */
package com.ni.apps.measurements.android.nicdaq9191datadisplay;

import android.content.Context;
import android.util.Log;

import com.ni.apps.measurements.android.nicdaq9191datadisplay.graphview.ApplicationConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for read and write json serialization to get configuration and send a configuration
 */
public class JSONSerialization {
    
    /**
     * Function to get the configuration of the device for the stream
     */
    public JSONObject getNetworkDeviceConfiguration(String deviceAddress, Error error){
        // Stays null unless the response carries the expected content type and its body parses,
        // which the check after the try relies on.
        JSONObject deviceConfigurationObject = null;
        // A fresh client is made on every call and shut down in the finally block, so no
        // connection outlives the method.
        HttpClient httpClient = new DefaultHttpClient();
        
        try{
            // The device address is joined to the configuration path with no scheme of its own, so
            // the address must be a bare host (optionally with a port).
            URL deviceConfigurationUrl = new URL("http://"+deviceAddress+ApplicationConfig.NETWORK_DEVICE_CONFIGURATION_PATH);           
            HttpGet get = new HttpGet(deviceConfigurationUrl.toURI());
            HttpResponse response = httpClient.execute(get);            
            
            // The header value must equal the configured type exactly, so any added parameter or
            // different casing means the body is never read.
            Header contentHeader = response.getFirstHeader("Content-type");
            if ((null!=contentHeader) && contentHeader.getValue().equals(ApplicationConfig.CONFIGURATION_HEADER_TYPE)) {
                // getStringFromStream returns null when reading fails, and that case is left to
                // the check after the try.
                String JSON_String = getStringFromStream(response.getEntity().getContent());
                if (null!=JSON_String){
                    deviceConfigurationObject = new JSONObject(JSON_String);
                }
            }            
        }catch (MalformedURLException mURLe) {
            // MalformedURLException and ClientProtocolException both extend IOException, so they
            // must be caught before the IOException clause or Java will not compile.
            ApplicationConfig.Log(Log.INFO, "MalformedURLException: " + mURLe.getMessage());
            // Every network and URL failure is reported with code 1 and the same host message, so
            // callers cannot tell these causes apart.
            error.setError(1, R.string.unable_to_resolve_device_host);
        }catch (URISyntaxException URIse) {
            ApplicationConfig.Log(Log.INFO, "URISyntaxException: " + URIse.getMessage());
            error.setError(1, R.string.unable_to_resolve_device_host);
        }catch (ClientProtocolException cpe){
            ApplicationConfig.Log(Log.INFO, "ClientprotocolException: " + cpe.getMessage());         
            error.setError(1, R.string.unable_to_resolve_device_host);
        }catch (IOException IOe) {
            ApplicationConfig.Log(Log.INFO, "IOException: " + IOe.getMessage());  
            error.setError(1, R.string.unable_to_resolve_device_host);
        }catch (JSONException JSONe) {
            ApplicationConfig.Log(Log.INFO, "JSONException: " + JSONe.getMessage());
            error.setError(Error.JSON_CONFIGURATION_ERROR, R.string.json_configuration_error);
            deviceConfigurationObject = null;
        } catch (Exception e) {
            // Catches any other runtime failure, such as a response with no entity, and reports it
            // as a configuration error.
            ApplicationConfig.Log(Log.INFO, "JSONException: " + e.getMessage());
            error.setError(Error.JSON_CONFIGURATION_ERROR, R.string.json_configuration_error);
        }finally {
            // The client's connection is released, whether or not the body was read.
            httpClient.getConnectionManager().shutdown();
        }
        
        // Covers the silent outcomes: a missing or mismatched content type, or a null body string.
        // A null return then always comes with an error, but an error the Error object already
        // held is not overwritten.
        if ((deviceConfigurationObject == null) && !error.hasError()){
            ApplicationConfig.Log(Log.INFO, "Error loading the Device Configuration from the network");
            error.setError(Error.JSON_CONFIGURATION_ERROR, R.string.json_configuration_error);            
        }
        
        return deviceConfigurationObject;
    }
    
    /**
     * Function to validate the device configuration
     * @param deviceConfigurationObject Configuration loaded from the device
     * @param showDialog
     * @param error
     * @return
     */
    public HashMap<String, Object> validateNetworkDevice(JSONObject deviceConfigurationObject, boolean showDialog, Error error){
        
        // The flag starts true and is turned false by each failure branch, so callers should test
        // Key_Result before reading the other keys.
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put(Key_Result, new Boolean(true));
        
        try{
            //The names of modules
            JSONArray DevNamesJSONArray = deviceConfigurationObject.getJSONObject(Key_System).getJSONArray(Key_DevNames);
            JSONObject chassisJSONObject = (JSONObject) DevNamesJSONArray.get(0);
            JSONObject chassisProperties = chassisJSONObject.getJSONObject(Key_ChassisName);
            String deviceProductType = chassisProperties.getString(Key_ProductType);
            
            //Get the names of the modules
            JSONArray moduleNames = chassisProperties.getJSONArray(Key_Chassis_ModuleDevNames);
            // An empty module list fails validation, but the Error is filled only when showDialog
            // is true, so silent checks leave it untouched.
            if (moduleNames.length() == 0){                
                result.put(Key_Result, new Boolean(false));
                if (showDialog){
                    error.setError(Error.NETWORK_DEVICE_HAS_NO_MODULES, R.string.network_device_has_no_modules);                
                }                
            } else {
                
                //First validate that the module is the expected one, the array is zero based so we can grab the first number
                //of the module names
                String moduleName = moduleNames.getString(0);
                // The module's properties are taken from DevNames[1], looked up by the first
                // module name. Only that one module is ever inspected, even when the chassis lists
                // more.
                JSONObject moduleJSONObject = (JSONObject) DevNamesJSONArray.get(1);
                JSONObject moduleProperties = moduleJSONObject.getJSONObject(moduleName);
                String moduleProductType = moduleProperties.getString(Key_ProductType);
                
                // Only the 9215 and 9215BNC product types are accepted, and both report the same
                // channel count.
                if ((moduleProductType.equals(ApplicationConfig.DEVICE_MODULE_9215)) ||
                    (moduleProductType.equals(ApplicationConfig.DEVICE_MODULE_9215BNC))){
                    result.put(Key_DeviceAvailableChannels, new Integer(ApplicationConfig.NI_MODULE_9215_CHANNELS));
                } else {
                    result.put(Key_Result, new Boolean(false));
                    if (showDialog)
                        error.setError(Error.UNSUPPORTED_DEVICE, R.string.unsupported_device);                   
                }

                // Both product types are stored even when the module is unsupported, so the caller
                // can still display what was found.
                result.put(Key_ProductType, deviceProductType);
                result.put(Key_DeviceProductType, moduleProductType);
            }
        }catch (JSONException JSONe) {
            // On a parse failure, keys written before the exception stay in the map; only the
            // result flag is forced false.
            result.put(Key_Result, new Boolean(false));
            if (showDialog)
                error.setError(Error.JSON_CONFIGURATION_ERROR, R.string.json_configuration_error);
        }
        
        return result;
    }
    
    /**
     * Function to sync the device configuration with my stored values
     * @param context Current context
     * @param deviceConfigurationObject Current configuration of the device
     * @param sampleMode Sample mode
     * @param error
     * @return DeviceConfiguration JSONObject synced with manual configuration from the Application
     */
    public JSONObject syncDeviceConfiguration(Context context, JSONObject deviceConfigurationObject, Device.SampleMode sampleMode, Error error){
        
        // Filled only at the very end; every early exit returns null instead, so a non-null result
        // always holds a complete System object.
        JSONObject configurationToSend = new JSONObject();
        
        try{
            //Get the current values from the device as a reference
            //The names of modules            
            String phisicalChannelName = "", configurationVoltage;
            
            // With the default of 0 the channel loop never runs, configuredChannels stays 0, and
            // the method returns null with the no-channels error.
            int availableChannels = ApplicationConfig.getPreferencesValue(context, ApplicationConfig.DEVICE_CHANNELS_AVAILABLE, 0);            
            
            String currentSampleMode;
            // Only the two named modes map to device strings; any other mode leaves the string
            // empty and ends in the timing error branch.
            if (sampleMode.equals(Device.SampleMode.SampleModeContinuous)){
                currentSampleMode = "Continuous Samples";
            } else if (sampleMode.equals(Device.SampleMode.SampleModeFinite)){
                currentSampleMode = "Finite Samples";
            } else {
                currentSampleMode = "";
            }
            String samples = ApplicationConfig.getPreferencesValue(context, ApplicationConfig.TIMING_SAMPLES_PREFERENCE, "");
            String rate = ApplicationConfig.getPreferencesValue(context, ApplicationConfig.TIMING_RATE_PREFERENCE, "");
            
            // All three timing inputs must be non-empty. For example, samples "1000" with rate ""
            // goes straight to the error branch.
            if ((!currentSampleMode.equals("")) && ((!samples.equals("")) && (!rate.equals("")))){
                                
                // A non-numeric preference throws NumberFormatException, which the JSONException
                // catch does not handle, so it reaches the caller.
                int sampQuant_SampPerChan = Integer.parseInt(samples);
                int samplClock_Rate = Integer.parseInt(rate);
                                
                // Walks the same System.DevNames[0] path as validateNetworkDevice, so a
                // configuration that passed validation also passes here.
                JSONObject configuration = deviceConfigurationObject.getJSONObject(Key_System);
                
                JSONArray DevNamesJSONArray = configuration.getJSONArray(Key_DevNames);
                JSONObject chassisJSONObject = (JSONObject) DevNamesJSONArray.get(0);
                JSONObject chassisProperties = chassisJSONObject.getJSONObject(Key_ChassisName);
                JSONArray moduleNames = chassisProperties.getJSONArray(Key_Chassis_ModuleDevNames);
                if (moduleNames.length() == 0){
                   
                    ApplicationConfig.Log(Log.INFO, "syncDeviceConfiguration: the device has no modules");
                    error.setError(Error.NETWORK_DEVICE_HAS_NO_MODULES, R.string.network_device_has_no_modules);
                    return null;
                } else {             
                    
                    //Get the first module
                    String moduleName = moduleNames.getString(0);
                
                    //Sync the timing values                               
                    JSONObject timmingConfiguration = new JSONObject();
                    // Example: continuous mode, samples "1000" and rate "2000" give
                    // {"SampTimingType":"Sample Clock","SampQuant.SampMode":"Continuous
                    // Samples","SampQuant.SampPerChan":1000,"SampClk.Rate":2000}.
                    timmingConfiguration.put(Key_Timing_SampTimingType, "Sample Clock");
                    timmingConfiguration.put(Key_Timing_SampQuant_SampMode, currentSampleMode);
                    timmingConfiguration.put(Key_Timing_SampQuant_SampPerChan, sampQuant_SampPerChan);
                    timmingConfiguration.put(Key_Timing_SampClk_Rate, samplClock_Rate);

                    //Get the name of the channels
                    
                    int configuredChannels = 0;
                    JSONArray channelsJSONArray = new JSONArray();
                    
                    // Index i maps to AVAILABLE_CHANNELS[i], so the stored channel count must not
                    // exceed that array's length or the lookup throws
                    // ArrayIndexOutOfBoundsException.
                    for(int index = 0; index < availableChannels; index++){
                        
                        // The preference key is CHANNEL_KEY followed by the channel name; a
                        // channel never saved counts as disabled.
                        boolean channelState = 
                            ApplicationConfig.getPreferencesValue(context, ApplicationConfig.CHANNEL_KEY + ApplicationConfig.AVAILABLE_CHANNELS[index], false);
                        
                        if (channelState){
                            configuredChannels++;
                            JSONObject channelConfiguration = new JSONObject();
                            
                            // The physical name joins the first module's name and the channel, so
                            // module "M" with channel "c" gives "M/c". Every channel is set to the
                            // same voltage measurement type.
                            phisicalChannelName = moduleName+"/"+ApplicationConfig.AVAILABLE_CHANNELS[index];
                            configurationVoltage = ApplicationConfig.CHANNEL_CONFIGURATION_VOLTAGE;
                            
                            channelConfiguration.put(Key_Channel_PhysicalChanName, phisicalChannelName);
                            channelConfiguration.put(Key_Channel_AI_MeasType, configurationVoltage);
                            
                            JSONObject channelItem = new JSONObject();
                            // Each array element is an object with one key, the channel name,
                            // mapping to that channel's settings.
                            channelItem.put(ApplicationConfig.AVAILABLE_CHANNELS[index], channelConfiguration);
                            channelsJSONArray.put(channelItem);                        
                        }
                    }
                    
                    // Returning null here stops a task with no channels from being sent.
                    if (configuredChannels == 0){
                        ApplicationConfig.Log(Log.INFO, "syncDeviceConfiguration: the deviceConfiguration has zero channels");
                        error.setError(Error.DEVICE_CONFIGURATION_HAS_NO_CHANNELS, R.string.device_configuration_has_no_channels);
                        return null;
                    }
                    
                    // Sent as a cleared error block: status false, code 0, empty source.
                    JSONObject ErrorConfiguration = new JSONObject();
                    ErrorConfiguration.put(Key_Error_Status, false);
                    ErrorConfiguration.put(Key_Error_Code, 0);
                    ErrorConfiguration.put(Key_Error_Source, "");
                    
                    JSONArray TasksJSONArray = new JSONArray();
              ///////////////TASKS///////////////////////////////      
                    JSONObject TasksItem = new JSONObject();
                    // Only one task is built, under the fixed Key_Task_Name, so updateTimingValues
                    // can find it again at Tasks[0].
                    JSONObject myTaskFA = new JSONObject();

                    myTaskFA.put(Key_Timing, timmingConfiguration);
                    myTaskFA.put(Key_Channels, channelsJSONArray);
                    // JSONObject.NULL keeps the State key in the output as a JSON null; putting a
                    // Java null would remove the key instead.
                    myTaskFA.put(Key_State, JSONObject.NULL);
                    myTaskFA.put(Key_Control, Key_Control_Verify);
                    myTaskFA.put(Key_Error, ErrorConfiguration);     
                    TasksItem.put(Key_Task_Name, myTaskFA);
                    TasksJSONArray.put(TasksItem);
              /////////////////////////////////////////////////////////           
                    JSONObject webService = configuration.getJSONObject(Key_WebServiceConfiguration);
                
                    JSONObject newSystemConfiguration = new JSONObject();
                    newSystemConfiguration.put(Key_DevNames, DevNamesJSONArray);
                    newSystemConfiguration.put(Key_Tasks, TasksJSONArray);
                    newSystemConfiguration.put(Key_WebServiceConfiguration, webService);
                    
                    configurationToSend.put(Key_System, newSystemConfiguration);
                }                
            } else {
                ApplicationConfig.Log(Log.INFO, "syncDeviceConfigurationError: One of the values of timing is null");
                error.setError(Error.JSON_CONFIGURATION_ERROR, R.string.json_configuration_error);
                return null;               
            }
            
        } catch (JSONException JSONe){
            ApplicationConfig.Log(Log.INFO, "syncDeviceConfiguration: JSONException parsing the configuration");
            error.setError(Error.JSON_CONFIGURATION_ERROR, R.string.json_configuration_error);
            return null;
        }
        
        return configurationToSend;
    }
    
    /**
     * Function to send device configuration
     * @param context Current context
     * @param configurationToSend Configuration to be sent by POST
     * @param deviceAddress Device Address
     * @param error
     * 
     * @return Configuration received in the response
     */
    public JSONObject sendDeviceConfiguration(Context context, JSONObject configurationToSend, String deviceAddress, Error error){
        HttpClient httpClient = new DefaultHttpClient();
        
        try {
            
            URL deviceConfigurationUrl = new URL("http://"+deviceAddress+ApplicationConfig.NETWORK_DEVICE_CONFIGURATION_PATH);
            URI uri = deviceConfigurationUrl.toURI();

            // The configuration travels as a UTF-8 text part named "configuration", followed by
            // two file parts.
            StringBody configuration = new StringBody(configurationToSend.toString(),ApplicationConfig.HEADER_JSON,Charset.forName("UTF-8"));
            
            // Browser-compatible mode writes the multipart headers in the simpler form that web
            // browsers send.
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            
            // Both asset files are read fully into memory. A missing asset throws IOException from
            // open and ends in the shared error at the end.
            InputStream volatileFwFile = context.getAssets().open("volatileFwFile.cfg");            
            // If reading fails, getByteArrayFromSream returns an empty array, so an empty file
            // part is sent rather than the request failing.
            byte[] volatileBArray = getByteArrayFromSream(volatileFwFile);            
            volatileFwFile.close();
            
            ByteArrayBody volatiledFileStreamBody = new ByteArrayBody(volatileBArray, ApplicationConfig.HEADER_APPLICATION, "volatileFwFile.cfg");
            
            InputStream umberFwFile = context.getAssets().open("umberFwFile.cfg");            
            byte[] umberBArray = getByteArrayFromSream(umberFwFile);            
            umberFwFile.close();
            
            ByteArrayBody umberFileStreamBody = new ByteArrayBody(umberBArray, ApplicationConfig.HEADER_APPLICATION, "umberFwFile.cfg");
            
            entity.addPart("configuration", configuration);
            entity.addPart("volatileFwFile", volatiledFileStreamBody);
            // The umber asset is sent under the part name "moduleFwFile", while its file name
            // stays "umberFwFile.cfg".
            entity.addPart("moduleFwFile", umberFileStreamBody);
            
            // Fixes the request to HTTP/1.1 on this client before the POST is run.
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);  
            HttpPost postRequest = new HttpPost(uri);
            postRequest.setEntity(entity);
            
            HttpResponse response = httpClient.execute(postRequest);            
            HttpEntity httpEntity = response.getEntity();
            
            // A null body string from a read failure throws NullPointerException at the equals
            // check, and the general catch turns that into the error below.
            String JSON_String = getStringFromStream(httpEntity.getContent());
            if (!JSON_String.equals("")){
                // Returning from inside the try still runs the finally block, so the client is
                // shut down before the parsed reply reaches the caller.
                return new JSONObject(JSON_String);
            }            
           
        } catch (MalformedURLException mtle) {              
            // These handlers only log; the Error is filled once, after the try, for every failure
            // path.
            ApplicationConfig.Log(Log.INFO, "Eror: wrong URL");
        } catch (URISyntaxException me){
            ApplicationConfig.Log(Log.INFO, "Eror: URI");
        } catch (ClientProtocolException cpe){
            ApplicationConfig.Log(Log.INFO, String.format("ClientProtocolException: %s", cpe.getMessage()));
        } catch (IOException ioe){
            ApplicationConfig.Log(Log.INFO, String.format("IOException: %s", ioe.getMessage()));
        } catch (JSONException jsone){
            ApplicationConfig.Log(Log.INFO, "Eror: JSONException");
        } catch (Exception e) {
            ApplicationConfig.Log(Log.INFO, "Error: Exception");
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        
        // Reached on every exception and on an empty response body; only a parsed reply avoids it.
        error.setError(Error.JSON_CONFIGURATION_ERROR, R.string.json_configuration_error);
        return null;
        
    }
    
    /**
     * Function to store the timing values of a configuration in the preferences
     * @param configuration
     * @param context Current Context
     */
    public void updateTimingValues(JSONObject configuration, Context context){
        
        try {
            // Reads System.Tasks[0].myTaskFA.Timing, the same shape syncDeviceConfiguration
            // builds, so it fits a configuration of that form such as the device's reply.
            JSONObject configurationTimming = configuration.getJSONObject(Key_System).getJSONArray(Key_Tasks).getJSONObject(0).getJSONObject(Key_Task_Name).getJSONObject(Key_Timing);                      
            
            int samples = configurationTimming.getInt(Key_Timing_SampQuant_SampPerChan);
            // Stored as strings because syncDeviceConfiguration reads these preferences as strings
            // and parses them with Integer.parseInt.
            ApplicationConfig.setPreferencesValue(context, ApplicationConfig.TIMING_SAMPLES_PREFERENCE, String.valueOf(samples));
            
            int rate = configurationTimming.getInt(Key_Timing_SampClk_Rate);
            ApplicationConfig.setPreferencesValue(context, ApplicationConfig.TIMING_RATE_PREFERENCE, String.valueOf(rate));
        } catch (JSONException e) {
            // Samples are written before rate is read, so a failure on the rate can leave new
            // samples with the old rate.
            ApplicationConfig.Log(Log.INFO, "Error loading the coerced values");
        }
        
    }
    
    
    /*
     * Function to get a string from the InputStream
     */
    private String getStringFromStream(InputStream inputStream){
        try {
            // The body is always decoded as UTF-8, whatever charset the response declares.
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            // readLine drops line terminators and each line gets "\n" back, so "\r\n" becomes "\n"
            // and any non-empty body ends in a newline, while an empty body gives "".
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr).append("\n");            
            
            return responseStrBuilder.toString();
            
        } catch (UnsupportedEncodingException uee) {
            ApplicationConfig.Log(Log.INFO, "Error getting String from InputStream. UnsupportedEncodingException");
        } catch (IOException ie){
            ApplicationConfig.Log(Log.INFO, "Error gettin String from InputStream");
        }
        // Null is returned only on failure, so callers must tell null (error) apart from "" (empty
        // body).
        return null;
    }
    
    /*
     * Function to get the byte Array from stream
     */
    private byte[] getByteArrayFromSream(InputStream inputStream){
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Reads in 16 KB chunks; the buffer grows to hold the whole stream.
        byte[] data = new byte[16384]; 
        
        try{
            int nRead;
                        
            // Only the nRead bytes filled by each read are copied, until read returns -1 at end of
            // stream.
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
              buffer.write(data, 0, nRead);
            }              
        } catch (IOException ie){
            ApplicationConfig.Log(Log.INFO, "Error gettin the byte array from InputStream");
            // On a read error any partial data is dropped, so the result is empty but never null.
            buffer = new ByteArrayOutputStream();
        }        
        return buffer.toByteArray();
    }
    
    /*
     * Local Constants:
     * Keys to send/receive the JSON data
     */
    public static final String Key_ChassisName = "cDAQ1";
    /**
     * Top-level key that wraps DevNames, Tasks and WebService in both received and sent
     * configurations.
     */
    public static final String Key_System = "System";
    /* Key Names */
    public static final String Key_DevNames = "DevNames";
    public static final String Key_ProductType = "ProductType";
    /* Module names */
    public static final String Key_Chassis_ModuleDevNames = "Chassis.ModuleDevNames";
    /**
     * This key and the two after it name entries in validateNetworkDevice's result map, not fields
     * in the device JSON.
     */
    public static final String Key_DeviceProductType = "deviceProductType";
    public static final String Key_DeviceAvailableChannels = "deviceAvailableChannels";
    public static final String Key_Result = "result";
    /**
     * Keys from here to AI.MeasType are used only to build or read the task section of a
     * configuration.
     */
    private static final String Key_Tasks = "Tasks";
    private static final String Key_Timing = "Timing";
    private static final String Key_Timing_SampTimingType = "SampTimingType";
    private static final String Key_Timing_SampQuant_SampMode = "SampQuant.SampMode";
    private static final String Key_Timing_SampQuant_SampPerChan = "SampQuant.SampPerChan";
    private static final String Key_Timing_SampClk_Rate = "SampClk.Rate";
    private static final String Key_Channels = "Channels";
    private static final String Key_State = "State";
    private static final String Key_Control = "Control";
    private static final String Key_Control_Verify = "Verify";
    private static final String Key_Error = "Error";
    private static final String Key_Error_Status = "Status";
    private static final String Key_Error_Code = "Code";
    private static final String Key_Error_Source = "Source";
    private static final String Key_Channel_PhysicalChanName = "PhysicalChanName";
    private static final String Key_Channel_AI_MeasType = "AI.MeasType"; 
    //Currently the name of the task is not configurable
    public static final String Key_Task_Name = "myTaskFA";
    /**
     * The value under this key is copied unchanged from the device configuration into the one sent
     * back.
     */
    public static final String Key_WebServiceConfiguration = "WebService";
    public static final String Key_DevSerialNum = "DevSerialNum";
    public static final String Key_ProductCategory = "ProductCategory";
    public static final String Key_FirmwareVer = "FirmwareVer";
    
}
