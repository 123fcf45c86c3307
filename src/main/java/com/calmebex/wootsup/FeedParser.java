package com.calmebex.wootsup;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import logging.debug.AppLog;

/**
 * Builds Scene flatbuffers from a JSON event feed and looks up events and offers in a built Scene.
 */
class FeedParser {

    /**
     * Returns the first event whose id equals the given id, or null when id is null or nothing
     * matches.
     */
    static ProductTable findEvent(Scene scene, String id) {
        if (id != null) {
            for (int i = 0; i < scene.getActorsLength(); i++) {
                ProductTable table = scene.getActors(i);
                if (id.equals(table.name())) {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Searches every event for an offer tagged with id and returns it with its event and the scene
     * name; null when id or the scene name is null.
     */
    static MonsterValidator findOfferMatch(Scene scene, String id) {
        String name = scene.getName();
        if (id != null && name != null) {
            for (int i = 0; i < scene.getActorsLength(); i++) {
                ProductTable table = scene.getActors(i);
                Monster item = findItemById(table, id);
                if (item != null) {
                    return new MonsterValidator(name, table, item);
                }
            }
        }
        return null;
    }

    /**
     * Matches offers by tag, which parseItem fills from the feed's offer "Id"; null when id is
     * null or no offer matches.
     */
    static Monster findItemById(ProductTable table, String id) {
        if (id != null) {
            for (int j = 0; j < table.monstersLength(); j++) {
                Monster item = table.monsters(j);
                String tag = item.getTag();
                if (tag != null && tag.equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Case-insensitive, so "WootOff" and "wootoff" both count; a missing type is never a woot-off.
     */
    static boolean isWootOff(ProductTable table) {
        String type = table.link();
        return type != null && type.equalsIgnoreCase("wootoff");
    }

    static boolean hasWootOff(Scene scene) {
        for (int i = 0; i < scene.getActorsLength(); i++) {
            ProductTable table = scene.getActors(i);
            if (isWootOff(table)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only daily and woot-off events get a ".plus" name, and never the event named "woot"; e.g.
     * "sport" becomes "sport.plus". The holder name must not be null.
     */
    static String toPlusName(ProductHolder holder) {
        String type = holder.getProduct().link();
        String eventName = holder.getText();
        if (type != null && (type.equalsIgnoreCase("daily") || type.equalsIgnoreCase("wootoff"))
                && !eventName.equals("woot")) {
            return eventName + ".plus";
        }
        return null;
    }

    /**
     * The range runs from the first to the last position, so positions are assumed sorted by
     * amount, as parsePrices leaves them; equal ends give a single price, e.g. "$5.00", otherwise
     * "$5.00-$9.99".
     */
    static String formatPriceRange(Monster offer) {
        String result = null;
        if (offer.getPositionsLength() > 0) {
            try {
                if (offer.getPosition(0).value() == offer.getPosition(offer.getPositionsLength() - 1).value()) {
                    result = formatPrice(offer.getPosition(0));
                } else {
                    result = formatPrice(offer.getPosition(0)) + "-" + formatPrice(offer.getPosition(offer.getPositionsLength() - 1));
                }
            } catch (NullPointerException npe) {
            }
        }
        return result;
    }

    /**
     * A zero amount formats as an empty string, so a range can come out as "-$9.99".
     */
    private static String formatPrice(LabelTable price) {
        NumberFormat usdCurrencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
        return price.value() != 0f ? usdCurrencyFormat.format(price.value()) : "";
    }

    static boolean hasSuffix(Scene scene, String suffix) {
        String caption = scene.getCaption();
        return caption != null && caption.endsWith(suffix);
    }

    /**
     * Returns the first event whose id starts with prefix, not the longest match.
     */
    static ProductTable findEventByPrefix(String prefix, Scene scene) {
        ProductTable match = null;
        for (int i = 0; i < scene.getActorsLength(); i++) {
            ProductTable table = scene.getActors(i);
            String id = table.name();
            if (id != null && id.startsWith(prefix)) {
                match = table;
                break;
            }
        }
        return match;
    }

    /**
     * Returns the first offer in table order whose tag starts with prefix.
     */
    static Monster findItemByPrefix(String prefix, ProductTable table) {
        Monster item = null;
        for (int j = 0; j < table.monstersLength(); j++) {
            Monster candidate = table.monsters(j);
            String tag = candidate.getTag();
            if (tag != null && tag.startsWith(prefix)) {
                item = candidate;
                break;
            }
        }
        return item;
    }

    /**
     * Returns 0 for a null string; callers use 0 to mean "no field" and skip adding it.
     */
    private static int encodeString(FlatBufferBuilder builder, String encode) {
        int result = 0;
        if (encode != null) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(encode.getBytes("UTF-8"));
                result = builder.createString(buffer);
            } catch (UnsupportedEncodingException e) {
                AppLog.error("unsupported charset");
            }
        }
        return result;
    }

    /**
     * Copies an existing Weapon into the builder; all strings and the tag vector must be created
     * before startWeapon, since flatbuffers forbid nested object creation inside a table.
     */
    private static int encodeGallery(FlatBufferBuilder builder, Weapon weapon) {
        int[] tags = new int[weapon.getTagsLength()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = encodeString(builder, weapon.getTags(i));
        }
        int encodedTags = Weapon.createTagsVector(builder, tags);
        int encodedLabel = encodeString(builder, weapon.getLabel());
        Weapon.startWeapon(builder);
        Weapon.addPower(builder, weapon.getPower());
        Weapon.addTags(builder, encodedTags);
        Weapon.addLabel(builder, encodedLabel);
        Weapon.addRarity(builder, weapon.getRarity());
        return Weapon.endWeapon(builder);
    }

    private static class Photo {
        int height;
        int width;
        String url;
        String[] tags;

        Photo() {
        }
    }

    /**
     * Reads a JSON array of photos and returns encoded Weapon offsets, or null for an empty array.
     * Height goes into power and width into rarity, each cast to short, so values above 32767
     * wrap.
     */
    private static int[] parsePhotos(FlatBufferBuilder builder, JsonReader reader, boolean muteNoise) throws IOException {
        ArrayList<Photo> photos = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            Photo photo = new Photo();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "Url":
                        photo.url = reader.nextString();
                        break;
                    case "Height":
                        photo.height = reader.nextInt();
                        break;
                    case "Width":
                        photo.width = reader.nextInt();
                        break;
                    case "Tags":
                        ArrayList<String> photoTags = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            photoTags.add(reader.nextString());
                        }
                        reader.endArray();
                        photo.tags = photoTags.toArray(new String[photoTags.size()]);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            photos.add(photo);
        }
        reader.endArray();
        // Prefer photos tagged as gallery images, otherwise use all of them
        ArrayList<Photo> usable = new ArrayList<>();
        for (Photo photo : photos) {
            if (photo.tags != null) {
                for (String tag : photo.tags) {
                    if (tag.equalsIgnoreCase("gallery")) {
                        usable.add(photo);
                        break;
                    }
                }
            }
        }
        if (usable.size() <= 0) {
            usable = photos;
        }
        // With muteNoise only the first usable photo is kept; an empty list would throw here.
        if (muteNoise) {
            usable = (ArrayList<Photo>) usable.subList(0, 1);
        }
        int[] galleryList = null;
        if (usable.size() > 0) {
            galleryList = new int[usable.size()];
            for (int i = 0; i < usable.size(); i++) {
                Photo photo = usable.get(i);
                // A photo without tags gets an empty tag vector.
                int[] tagList = new int[photo.tags != null ? photo.tags.length : 0];
                for (int t = 0; t < tagList.length; t++) {
                    tagList[t] = encodeString(builder, photo.tags != null ? photo.tags[t] : "");
                }
                int encodedTags = Weapon.createTagsVector(builder, tagList);
                int encodedUrl = encodeString(builder, photo.url);
                Weapon.startWeapon(builder);
                Weapon.addPower(builder, (short) photo.height);
                Weapon.addTags(builder, encodedTags);
                Weapon.addLabel(builder, encodedUrl);
                Weapon.addRarity(builder, (short) photo.width);
                galleryList[i] = Weapon.endWeapon(builder);
            }
        }
        return galleryList;
    }

    private static int encodePrice(FlatBufferBuilder builder, LabelTable offer) {
        int encodeCurrency = encodeString(builder, offer.label());
        LabelTable.startLabelTable(builder);
        LabelTable.addLabel(builder, encodeCurrency);
        LabelTable.addValue(builder, offer.value());
        return LabelTable.endLabelTable(builder);
    }

    /**
     * id holds the builder offset of the item's id string, not the id text.
     */
    private static class SaleItem {
        int id;
        float salePrice;

    }

    /**
     * Reads sale items and encodes them as LabelTables sorted by ascending sale price, with the
     * item id stored in the currency field.
     */
    private static int[] parsePrices(FlatBufferBuilder builder, JsonReader reader) throws IOException {
        ArrayList<SaleItem> saleItems = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            SaleItem item = new SaleItem();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "Id":
                        item.id = encodeString(builder, reader.nextString());
                        break;
                    case "SalePrice":
                        item.salePrice = (float) reader.nextDouble();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            saleItems.add(item);
        }
        reader.endArray();
        // Sorting here is what lets formatPriceRange treat the first and last positions as the
        // price range.
        Collections.sort(saleItems, new Comparator<SaleItem>() {
            @Override
            public int compare(SaleItem lhs, SaleItem rhs) {
                return compareSales(lhs, rhs);
            }

            public int compareSales(SaleItem a, SaleItem b) {
                return Float.compare(a.salePrice, b.salePrice);
            }
        });
        int[] priceList = new int[saleItems.size()];
        for (int i = 0; i < priceList.length; i++) {
            LabelTable.startLabelTable(builder);
            SaleItem item = saleItems.get(i);
            LabelTable.addLabel(builder, item.id);
            LabelTable.addValue(builder, item.salePrice);
            priceList[i] = LabelTable.endLabelTable(builder);
        }
        return priceList;
    }

    /**
     * Returns null for an empty buffer; consumes the buffer's remaining bytes by advancing its
     * position.
     */
    private static byte[] toBytes(ByteBuffer buffer) {
        byte[] bytes = null;
        if (buffer.remaining() > 0) {
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        }
        return bytes;
    }

    /**
     * Re-encodes an existing offer into a new builder. Every child object is created before
     * startMonster, as flatbuffers require; byte vectors are copied only when non-empty.
     */
    private static int encodeItem(FlatBufferBuilder builder, Monster offer) {
        int encodeName = encodeString(builder, offer.getName());

        int encodeHp = 0;
        if (offer.getHp() > 0) {
            encodeHp = builder.createByteVector(toBytes(offer.getHpBuffer()));
        }

        int encodeTag = encodeString(builder, offer.getTag());

        int[] encodePrices = new int[offer.getPositionsLength()];
        for (int i = 0; i < encodePrices.length; i++) {
            encodePrices[i] = encodePrice(builder, offer.getPosition(i));
        }

        int encodedPriceList = Monster.createPositionsVector(builder, encodePrices);

        short encodeXp = offer.getLevel();

        int[] encodeWeapons = new int[offer.getWeaponsLength()];
        for (int i = 0; i < encodeWeapons.length; i++) {
            encodeWeapons[i] = encodeGallery(builder, offer.getWeapon(i));
        }
        int encodedWeapons = Monster.createWeaponsVector(builder, encodeWeapons);

        boolean encodeSoldOut = offer.isAlive();

        int encodeScore = 0;
        if (offer.getScore() > 0) {
            encodeScore = builder.createByteVector(toBytes(offer.getScoreBuffer()));
        }

        int encodeTitle = encodeString(builder, offer.getTitle());

        int encodeNote = encodeString(builder, offer.getNote());

        int encodeXpEarned = 0;
        if (offer.getXp() > 0) {
            encodeXpEarned = builder.createByteVector(toBytes(offer.getXpBuffer()));
        }

        // Offsets of 0 mean the field was absent, so it is left unset rather than pointing at
        // offset 0.
        Monster.startMonster(builder);
        if (encodeName > 0) {
            Monster.addName(builder, encodeName);
        }
        if (encodeHp > 0) {
            Monster.addHp(builder, encodeHp);
        }
        if (encodeTag > 0) {
            Monster.addTag(builder, encodeTag);
        }
        if (encodedPriceList > 0) {
            Monster.addPositions(builder, encodedPriceList);
        }
        Monster.addLevel(builder, encodeXp);
        if (encodedWeapons > 0) {
            Monster.addWeapons(builder, encodedWeapons);
        }
        Monster.addAlive(builder, encodeSoldOut);
        if (encodeScore > 0) {
            Monster.addScore(builder, encodeScore);
        }
        if (encodeTitle > 0) {
            Monster.addTitle(builder, encodeTitle);
        }
        if (encodeNote > 0) {
            Monster.addNote(builder, encodeNote);
        }
        if (encodeXpEarned > 0) {
            Monster.addXp(builder, encodeXpEarned);
        }

        return Monster.endMonster(builder);
    }

    /**
     * Parses one offer object into a Monster. Each "Id" is appended to indexTags for the scene's
     * id index. Feature, spec and write-up strings of 10 characters or fewer are dropped.
     */
    private static int parseItem(FlatBufferBuilder builder, JsonReader reader, ArrayList<String> indexTags) throws IOException {
        int discussionUrl = 0, encodeName = 0, encodeTag = 0, encodePriceList = 0, encodeXp = -1;
        int encodeWeapons = 0, encodeScore = 0, encodeTitle = 0, encodeNote = 0, encodeXpEarned = 0;
        boolean encodeSoldOut = false;
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "DiscussionUrl":
                    discussionUrl = encodeString(builder, reader.nextString());
                    break;
                case "Features":
                    String encoding = reader.nextString();
                    if (encoding != null && encoding.length() > 10) {
                        encodeName = builder.createByteVector(WootUtils.compress(encoding));
                    }
                    break;
                case "Id":
                    String rawId = reader.nextString();
                    indexTags.add(rawId);
                    encodeTag = encodeString(builder, rawId);
                    break;
                case "Items":
                    encodePriceList = Monster.createPositionsVector(builder, parsePrices(builder, reader));
                    break;
                case "PercentageRemaining":
                    encodeXp = reader.nextInt();
                    break;
                case "Photos":
                    int[] encodedWeapons = parsePhotos(builder, reader, false);
                    if (encodedWeapons != null) {
                        encodeWeapons = Monster.createWeaponsVector(builder, encodedWeapons);
                    }
                    break;
                case "SoldOut":
                    encodeSoldOut = reader.nextBoolean();
                    break;
                case "Specs":
                    String encoding2 = reader.nextString();
                    if (encoding2 != null && encoding2.length() > 10) {
                        encodeScore = builder.createByteVector(WootUtils.compress(encoding2));
                    }
                    break;
                case "Title":
                    encodeTitle = encodeString(builder, reader.nextString());
                    break;
                case "Url":
                    encodeNote = encodeString(builder, reader.nextString());
                    break;
                case "WriteUp":
                    String writeUp = reader.nextString();
                    if (writeUp != null && writeUp.length() > 10) {
                        encodeXpEarned = builder.createByteVector(WootUtils.compress(writeUp));
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        // DiscussionUrl is stored as name and the Features bytes as hp, matching the fields
        // encodeItem copies back.
        Monster.startMonster(builder);
        if (discussionUrl > 0) {
            Monster.addName(builder, discussionUrl);
        }
        if (encodeName > 0) {
            Monster.addHp(builder, encodeName);
        }
        if (encodeTag > 0) {
            Monster.addTag(builder, encodeTag);
        }
        if (encodePriceList > 0) {
            Monster.addPositions(builder, encodePriceList);
        }
        // PercentageRemaining is stored as a short level; without it -1, addLevel's default, stores none.
        Monster.addLevel(builder, (short) encodeXp);
        if (encodeWeapons > 0) {
            Monster.addWeapons(builder, encodeWeapons);
        }
        Monster.addAlive(builder, encodeSoldOut);
        if (encodeScore > 0) {
            Monster.addScore(builder, encodeScore);
        }
        if (encodeTitle > 0) {
            Monster.addTitle(builder, encodeTitle);
        }
        if (encodeNote > 0) {
            Monster.addNote(builder, encodeNote);
        }
        if (encodeXpEarned > 0) {
            Monster.addXp(builder, encodeXpEarned);
        }

        return Monster.endMonster(builder);
    }

    /**
     * Returns null for an empty offer array so callers leave the offers field unset.
     */
    private static int[] parseItems(FlatBufferBuilder builder, JsonReader reader, ArrayList<String> indexTags) throws IOException {
        ArrayList<Integer> offers = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            offers.add(parseItem(builder, reader, indexTags));
            reader.endObject();
        }
        reader.endArray();
        int[] encodeOffers = null;
        if (offers.size() > 0) {
            encodeOffers = new int[offers.size()];
            for (int i = 0; i < encodeOffers.length; i++) {
                encodeOffers[i] = offers.get(i);
            }
        }
        return encodeOffers;
    }

    /**
     * Copies a whole event from an earlier scene; startDate is not carried over, so copied events
     * read back with a zero start date.
     */
    private static int encodeEvent(FlatBufferBuilder builder, ProductTable event) {
        long encodeEndDate = event.id();
        int encodeId = encodeString(builder, event.name());
        int[] encodeOffers = new int[event.monstersLength()];
        int encodedOfferList;
        for (int i = 0; i < encodeOffers.length; i++) {
            encodeOffers[i] = encodeItem(builder, event.monsters(i));
        }
        encodedOfferList = ProductTable.createMonstersVector(builder, encodeOffers);
        int[] encodePhotos = new int[event.weaponsLength()];
        int encodedGalleryList = 0;
        for (int i = 0; i < encodePhotos.length; i++) {
            encodePhotos[i] = encodeGallery(builder, event.weapons(i));
        }
        encodedGalleryList = ProductTable.createWeaponsVector(builder, encodePhotos);
        int encodeTitle = encodeString(builder, event.title());
        int encodeType = encodeString(builder, event.link());
        ProductTable.startProductTable(builder);
        ProductTable.addId(builder, encodeEndDate);
        if (encodeId > 0) {
            ProductTable.addName(builder, encodeId);
        }
        if (encodedOfferList > 0) {
            ProductTable.addMonsters(builder, encodedOfferList);
        }
        if (encodedGalleryList > 0) {
            ProductTable.addWeapons(builder, encodedGalleryList);
        }
        if (encodeTitle > 0) {
            ProductTable.addTitle(builder, encodeTitle);
        }
        if (encodeType > 0) {
            ProductTable.addLink(builder, encodeType);
        }
        return ProductTable.endProductTable(builder);
    }

    /**
     * Parses the event feed into a Scene, carrying over unexpired events of the reference
     * scene that are missing from the feed.
     */
    static Scene parseJson(InputStream stream, String type, String origin, Scene reference) {
        long start = System.currentTimeMillis();
        // Starts at 1 MiB; FlatBufferBuilder grows the buffer if the feed needs more.
        FlatBufferBuilder builder = new FlatBufferBuilder(1024 * 1024);
        int encodeType = encodeString(builder, type);
        ArrayList<Integer> schedule = new ArrayList<>();
        ArrayList<String> indexTags = new ArrayList<>();
        // tagLookup holds only event ids from this feed, used to decide which reference events are
        // missing.
        HashSet<String> tagLookup = new HashSet<>();
        Scene scene;
        try {
            // A string field that is a JSON null reads as null, as an absent one does.
            JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8")) {
                @Override
                public String nextString() throws IOException {
                    if (peek() == JsonToken.NULL) {
                        nextNull();
                        return null;
                    }
                    return super.nextString();
                }
            };
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                long encodeEndDate = 0L;
                long encodeStartDate = 0L;
                int encodeId = 0, encodeOffers = 0, encodePhotos = 0;
                int encodeTitle = 0, encodeTypeCode = 0;
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "EndDate":
                            encodeEndDate = readDate(reader);
                            break;
                        case "StartDate":
                            encodeStartDate = readDate(reader);
                            break;
                        case "Id":
                            String rawId = reader.nextString();
                            encodeId = encodeString(builder, rawId);
                            indexTags.add(rawId);
                            tagLookup.add(rawId);
                            break;
                        case "Offers":
                            int[] encodedOffers = parseItems(builder, reader, indexTags);
                            if (encodedOffers != null) {
                                // Vectors are created as each field is read, before startTable,
                                // since the builder cannot nest object creation.
                                encodeOffers = ProductTable.createMonstersVector(builder, encodedOffers);
                            }
                            break;
                        case "Photos":
                            int[] encodedPhotos = parsePhotos(builder, reader, false);
                            if (encodedPhotos != null) {
                                encodePhotos = ProductTable.createWeaponsVector(builder, encodedPhotos);
                            }
                            break;
                        case "Title":
                            encodeTitle = encodeString(builder, reader.nextString());
                            break;
                        case "Type":
                            encodeTypeCode = encodeString(builder, reader.nextString());
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                // Missing dates are stored as 0.
                ProductTable.startProductTable(builder);
                ProductTable.addId(builder, encodeEndDate);
                ProductTable.addTimestamp(builder, encodeStartDate);
                if (encodeId > 0) {
                    ProductTable.addName(builder, encodeId);
                }
                if (encodeOffers > 0) {
                    ProductTable.addMonsters(builder, encodeOffers);
                }
                if (encodePhotos > 0) {
                    ProductTable.addWeapons(builder, encodePhotos);
                }
                if (encodeTitle > 0) {
                    ProductTable.addTitle(builder, encodeTitle);
                }
                if (encodeTypeCode > 0) {
                    ProductTable.addLink(builder, encodeTypeCode);
                }
                schedule.add(ProductTable.endProductTable(builder));
            }
            reader.endArray();
            if (reference != null) {
                for (int i = 0; i < reference.getActorsLength(); i++) {
                    ProductTable reusedEvent = reference.getActors(i);
                    // Only events absent from the feed and ending after now are carried over, so
                    // expired events drop out.
                    if (!tagLookup.contains(reusedEvent.name()) && reusedEvent.id() > System.currentTimeMillis()) {
                        AppLog.debug("Adding unexpired event " + reusedEvent.title());
                        schedule.add(encodeEvent(builder, reusedEvent));
                        indexTags.add(reusedEvent.name());
                    }
                }
            }
            // indexTags holds event ids and offer ids in encounter order, followed by carried-over
            // event ids.
            String encodeIdIndex = WootUtils.digestKeys(indexTags);
            int[] encodeSchedule = new int[schedule.size()];
            for (int i = 0; i < encodeSchedule.length; i++) {
                encodeSchedule[i] = schedule.get(i);
            }
            int encodeCaption = encodeString(builder, origin);
            int encodedSchedule = Scene.createActorsVector(builder, encodeSchedule);
            int encodeIdTag = encodeString(builder, encodeIdIndex);
            // The start time is stored in the scene as its creation timestamp.
            builder.finish(Scene.createScene(builder, encodeType, encodeCaption, encodedSchedule, start, encodeIdTag));
            scene = Scene.getRootAsScene(builder.dataBuffer());
        } catch (IOException e) {
            AppLog.debug("pasreJson error " + e);
            scene = null;
        }
        long stop = System.currentTimeMillis();
        AppLog.debug("parseJson time %s %d", type, stop - start);
        return scene;
    }

    /**
     * Parses UTC timestamps like "2020-03-5T10:00:00Z"; "d" also accepts two-digit days. An
     * unparseable date yields 0. A new format is made per call because SimpleDateFormat is not
     * thread-safe.
     */
    private static long readDate(JsonReader reader) throws IOException {
        SimpleDateFormat SAC = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss'Z'", Locale.US);
        SAC.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = SAC.parse(reader.nextString());
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }
        return date != null ? date.getTime() : 0L;
    }

}
