package app.ble

import java.util.UUID

/**
 * Mirror specific UUIDs
 *
 * @property deviceInfoService The device information service UUID
 * @property homelinkService The Homelink service
 * @property compassService The compass service base UUID
 * @property manufacturerNameCharacteristic The manufacturer name string
 * @property modelNumberCharacteristic The model number string
 * @property serialNumberCharacteristic The serial number string
 * @property hardwareRevisionCharacteristic The hardware revision string
 * @property firmwareRevisionCharacteristic The firmware revision string
 * @property softwareRevisionCharacteristic The software revision string
 * @property homelinkBondingStatusCharacteristic The HomeLink bonding status
 * @property homelinkStatusCharacteristic The HomeLink status
 * @property homelinkCommandCharacteristic The HomeLink command
 * @property homelinkCloudStatusCharacteristic The cloud server status
 * @property clientCharacteristicConfig Bluetooth base client characteristic configuration
 * @property compassDisplayStateCharacteristic The compass display state characteristic
 * @property compassHeadingCharacteristic The compass heading characteristic
 * @property compassZoneCharacteristic The compass zone characteristic
 * @property compassDecalibrateCharacteristic The compass decalibrate characteristic
 */
object BleUuids {
    val instance get() = this
    // Bluetooth base UUID
    // 0x????????-0000-1000-8000-00805F9B34FB
    
    // Device Information Service
    val deviceInfoService: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
    
    /** The manufacturer name string  */
    val manufacturerNameCharacteristic: UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb")
    
    /** The model number string  */
    val modelNumberCharacteristic: UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")
    
    /** The serial number string  */
    val serialNumberCharacteristic: UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")
    
    /** The hardware revision string  */
    val hardwareRevisionCharacteristic: UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")
    
    /** The firmware revision string  */
    val firmwareRevisionCharacteristic: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
    
    /** The software revision string  */
    val softwareRevisionCharacteristic: UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")
    
    // HomeLink Service
    val homelinkService: UUID = UUID.fromString("9d8e58b2-1d2d-4dc4-b324-eddf69746ad4")
    
    /** The HomeLink bonding status  */
    val homelinkBondingStatusCharacteristic: UUID = UUID.fromString("d1e6d07d-6c31-40d1-850a-03fcfe75b84b")
    
    /** The HomeLink status  */
    val homelinkStatusCharacteristic: UUID = UUID.fromString("3140f51d-3158-4768-b50b-b12c9b0987e5")
    
    /** The HomeLink command  */
    val homelinkCommandCharacteristic: UUID = UUID.fromString("5323d9d9-7b50-4ec2-b2d5-e94de52668f3")
    
    /** The cloud server status  */
    val homelinkCloudStatusCharacteristic: UUID = UUID.fromString("4e89c346-3ddd-4c68-9d8f-60bb7bef1ba2")
    
    // General
    /** Bluetooth base client characteristic configuration
     */
    val clientCharacteristicConfig: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    
    // Compass
    /** The compass service base UUID  */
    val compassService: UUID = UUID.fromString("013f8efd-da7b-4ff0-9ba6-7d7506c64e41")
    
    /**  The compass display state characteristic
     */
    val compassDisplayStateCharacteristic: UUID = UUID.fromString("460e2602-ba13-4b7c-93b4-a6bab4a1c72f")
    
    /** The compass heading characteristic  */
    val compassHeadingCharacteristic: UUID = UUID.fromString("d8919053-a43f-4d6e-a250-547958e6312a")
    
    /** The compass zone characteristic  */
    val compassZoneCharacteristic: UUID = UUID.fromString("f4c77600-1e8d-461a-ae20-b594baec12b2")
    
    /**  The compass decalibrate characteristic
     */
    val compassDecalibrateCharacteristic: UUID = UUID.fromString("25dc19af-5d23-48a7-83d8-f4b14c9a7422")
    
    /**
     * Names of the known UUIDs, keyed by UUID string
     */
    private val uuidNames = HashMap<String, String>()
    
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below the UUID vals and uuidNames; placed above them it would read fields not yet set
     * and fail.
     */
    init {
        // Keys come from UUID.toString(), which gives lowercase hex, so a lookup string in
        // uppercase form misses unless it is lowercased first.
        uuidNames[deviceInfoService.toString()] = "Device Information Service"
        uuidNames[homelinkService.toString()] = "Acme Mirror HomeLink Service"
        uuidNames[compassService.toString()] = "Acme Mirror Compass Service"
        
        // These standard characteristics put a 16-bit number into the Bluetooth base UUID, for
        // example 0x2A24 becomes 00002a24-0000-1000-8000-00805f9b34fb; only the first eight hex
        // digits differ between them.
        uuidNames[modelNumberCharacteristic.toString()] = "Model Number Characteristic"
        uuidNames[serialNumberCharacteristic.toString()] = "Serial Number Characteristic"
        uuidNames[firmwareRevisionCharacteristic.toString()] = "Firmware Revision Characteristic"
        uuidNames[hardwareRevisionCharacteristic.toString()] = "Hardware Revision Characteristic"
        uuidNames[softwareRevisionCharacteristic.toString()] = "Software Revision Characteristic"
        uuidNames[manufacturerNameCharacteristic.toString()] = "Manufacturer Name Characteristic"
        
        // HomeLink
        uuidNames[homelinkBondingStatusCharacteristic.toString()] = "HomeLink Bonding Status Characteristic"
        // Each UUID string is one key, so assigning the same UUID a second time would keep only
        // the last name.
        uuidNames[homelinkStatusCharacteristic.toString()] = "HomeLink Status Characteristics"
        uuidNames[homelinkCommandCharacteristic.toString()] = "HomeLink Command Characteristic"
        uuidNames[homelinkCloudStatusCharacteristic.toString()] = "HomeLink Cloud Status Characteristic"
        
        // Compass
        uuidNames[compassDisplayStateCharacteristic.toString()] = "Compass Display State Characteristic"
        // These UUIDs are full 128-bit values outside the Bluetooth base, so they match only in
        // full and cannot be shortened to 16 bits.
        uuidNames[compassHeadingCharacteristic.toString()] = "Compass Heading Characteristic"
        uuidNames[compassZoneCharacteristic.toString()] = "Compass Zone Characteristic"
        uuidNames[compassDecalibrateCharacteristic.toString()] = "Compass Decalibrate Characteristic"
    }
    
}
