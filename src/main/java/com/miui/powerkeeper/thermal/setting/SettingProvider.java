/*
 * Loads the thermal setting XML into a SettingDTO and hands it to registered callbacks. Callers go
 * through the proxy returned by getInstance, which posts every register, unregister and cloud
 * update onto the background handler, so the callback set and cache are used from that handler's
 * thread. A read parses the cloud file, the vendor file or a bundled asset, and callbacks hear of
 * it only when its MD5 differs from the saved one. Otherwise a newly registered callback gets the
 * JSON copy cached in shared preferences.
 */
package com.miui.powerkeeper.thermal.setting;

import android.os.Handler;

import cloud.CloudConfigKeys;

import com.android.internal.os.BackgroundThread;
import com.google.gson.Gson;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.thermal.resource.ScenarioConfig;
import com.miui.powerkeeper.utils.AssetUtils;
import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.miui.powerkeeper.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SettingProvider implements IProvider<SettingDTO> {
    private static final String CLOUD_SETTING_FILE = "/data/vendor/thermal/config/setting.xml";
    private static final String SETTING_FILE = "/vendor/odm/etc/setting.xml";
    /**
     * Asset used only when neither device file exists; the NEW_DEVICES flag picks between the two
     * bundled layouts.
     */
    private static final String ASSETS_FILE = ScenarioConfig.NEW_DEVICES ? "setting.xml" : "setting-old.xml";
    private static final String SP_DTO = "setting_dto";
    private static final String SP_MD5 = "setting_md5";

    private static final IProvider<SettingDTO> sInstance = new SettingProxy();

    private final Set<IProviderCallback<SettingDTO>> mCallbacks = new HashSet<>(2);

    /**
     * Returns true, and stores both the hash and the Gson JSON, only when the hash of dto's text
     * differs from the saved hash; an unchanged setting returns false and writes nothing.
     */
    private boolean checkAndSave(SettingDTO dto) {
        SharedPrefUtil sp = SharedPrefUtil.getInstance(PowerKeeperApplication.getContext(), "Thermal");
        String md5 = Utils.MD5(dto.toString());
        if (sp.getStringValue(SP_MD5, "").equals(md5)) {
            return false;
        }
        sp.save(SP_MD5, md5);
        sp.save(SP_DTO, new Gson().toJson(dto));
        return true;
    }

    public static synchronized IProvider<SettingDTO> getInstance() {
        return sInstance;
    }

    private void notifyOnRegister(IProviderCallback<SettingDTO> callback) {
        SharedPrefUtil sp = SharedPrefUtil.getInstance(PowerKeeperApplication.getContext(), "Thermal");
        // The "null" default marks that nothing has been cached yet.
        String content = sp.getStringValue(SP_DTO, "null");

        if (content.equals("null")) {
            // With no cache, the file is read and every registered callback, the new one included,
            // is notified; if the read matches the saved hash, no callback is notified.
            onNewSettingReady();
        } else {
            SettingDTO dto = new Gson().fromJson(content, SettingDTO.class);
            if (dto == null) {
                throw new RuntimeException("error in read SettingDTO");
            }
            // Only the newly registered callback receives the cached copy.
            callback.onChange(dto);
        }
    }

    private void onNewSettingReady() {
        SettingDTO dto = readFile();
        if (dto != null) {
            // Reached only when readFile found a changed setting, so unchanged rereads stay
            // silent.
            mCallbacks.forEach((callback) -> callback.onChange(dto));
        }
    }

    private SettingDTO readFile() {
        SettingReader reader = new SettingReader();
        SettingDTO result = reader.read();
        // Returning null here is what suppresses notification of an unchanged setting.
        if(checkAndSave(result)){
            return result;
        }
        return null;
    }

    @Override
    public void registerCallback(final IProviderCallback<SettingDTO> callback) {
        mCallbacks.add(callback);
        notifyOnRegister(callback);
    }

    @Override
    public void unregisterCallback(IProviderCallback<SettingDTO> callback) {
        mCallbacks.remove(callback);
    }

    private static class SettingProxy extends AutoRegister implements IProvider<SettingDTO> {
        private final SettingProvider mProvider;
        private final Handler mBackgroundHandler;

        private SettingProxy() {
            mProvider = new SettingProvider();
            mBackgroundHandler = BackgroundThread.getHandler();
        }

        @Override
        protected int getModel() {
            return CloudConfigKeys.THERMAL_SETTING;
        }

        @Override
        public void registerCallback(IProviderCallback<SettingDTO> callback) {
            // Posting keeps registration in order with updates and off the caller's thread.
            mBackgroundHandler.post(() -> mProvider.registerCallback(callback));
        }

        @Override
        public void unregisterCallback(IProviderCallback<SettingDTO> callback) {
            mBackgroundHandler.post(() -> mProvider.unregisterCallback(callback));
        }

        @Override
        public void updateCloudData() {
            // Cloud update hook: rereads the setting on the background handler, and callbacks fire
            // only if the hash changed.
            mBackgroundHandler.post(mProvider::onNewSettingReady);
        }
    }

    private static class SettingReader extends DefaultHandler {
        private final SettingDTO mSettingDTO;
        /**
         * Current section parser; it is replaced on each elements, scenarios or processors tag and
         * kept until the next one.
         */
        private IParser mParser;

        private SettingReader() {
            mSettingDTO = new SettingDTO();
            mParser = new IParser.NullParser();
        }

        /**
         * Prefers the cloud-pushed file, then the vendor file, then the bundled asset.
         */
        private InputStream createInputStream() throws IOException {
            File file = new File(CLOUD_SETTING_FILE);
            if (!file.exists()) {
                file = new File(SETTING_FILE);
            }
            if (!file.exists()) {
                //try read from assets
                return AssetUtils.getInputStream(PowerKeeperApplication.getContext(), ASSETS_FILE);
            }
            return new FileInputStream(file);
        }

        public SettingDTO read() {
            InputStream inputStream;
            try {
                inputStream = createInputStream();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // External entities are turned off so the XML cannot pull in other files.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();
                parser.parse(inputStream, this);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                throw new RuntimeException(e);
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return mSettingDTO;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            switch (qName) {
                case "elements":
                    // new parser and reuse attributes.
                    mParser = new IParser.ElementsParser();
                    break;
                case "scenarios":
                    mParser = new IParser.ScenariosParser();
                    break;
                case "processors":
                    mParser = new IParser.ProcessorsParser();
                    break;
            }
            // The section element itself is passed on too, and the parsers ignore it because they
            // act only on their child tag names. Example: <processors><processor name="p"><group
            // name="g" content="1 2"/> yields ProcessorDTO p with groups {g=[1, 2]}.
            mParser.parser(qName, attributes, mSettingDTO);
        }

    }
}
