/*
 * Turns a JSON array of sale events into a FlatBuffers Scene, and answers lookups over an already
 * built Scene. parseJson drives the parse: for each event object it hands offers to parseItems and
 * parseItem, photos to parsePhotos and sale items to parsePrices, and all of them write into one
 * shared FlatBufferBuilder. The builder cannot create a string, vector or table while another
 * table is open, so every child is created before its parent table is started. Event and offer ids
 * are gathered into a list whose digest becomes the scene's id digest. Events from a reference
 * scene that are missing from the feed and have not yet ended are re-encoded through encodeEvent,
 * encodeItem, encodeGallery and encodePrice.
 */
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

class FeedParser {

    /**
     * Scans the events in order and returns the first whose id equals the given id, so with
     * duplicate ids the earlier event wins; a null id or no match gives null.
     */
    static ProductTable findEvent(Scene scene, String id) {
        if (id != null) {
            for (int i = 0; i < scene.getEventsLength(); i++) {
                ProductTable table = scene.getEvents(i);
                if (id.equals(table.id())) {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Searches every event's offers for the id and wraps the scene name, the event and the
     * matching offer in a MonsterValidator; it gives null when the id or the scene name is null or
     * no offer matches.
     */
    static MonsterValidator findOfferMatch(Scene scene, String id) {
        String name = scene.getName();
        if (id != null && name != null) {
            for (int i = 0; i < scene.getEventsLength(); i++) {
                ProductTable table = scene.getEvents(i);
                Monster item = findItemById(table, id);
                if (item != null) {
                    return new MonsterValidator(name, table, item);
                }
            }
        }
        return null;
    }

    /**
     * Returns the first offer whose id equals the given one; offers with a null id never match.
     */
    static Monster findItemById(ProductTable table, String id) {
        if (id != null) {
            for (int j = 0; j < table.offersLength(); j++) {
                Monster item = table.offers(j);
                String tag = item.getId();
                if (tag != null && tag.equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Compares the type without regard to case, so "WootOff" also counts; an event with no type is
     * not a woot-off.
     */
    static boolean isWootOff(ProductTable table) {
        String type = table.type();
        return type != null && type.equalsIgnoreCase("wootoff");
    }

    /**
     * Stops at the first woot-off event and gives false for a scene with no events.
     */
    static boolean hasWootOff(Scene scene) {
        for (int i = 0; i < scene.getEventsLength(); i++) {
            ProductTable table = scene.getEvents(i);
            if (isWootOff(table)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only daily and woot-off products get a plus name, formed by adding ".plus" to the holder's
     * text, e.g. "wine" becomes "wine.plus"; the text "woot" itself and every other type give
     * null.
     */
    static String toPlusName(ProductHolder holder) {
        String type = holder.getProduct().type();
        String eventName = holder.getText();
        if (type != null && (type.equalsIgnoreCase("daily") || type.equalsIgnoreCase("wootoff"))
                && !eventName.equals("woot")) {
            return eventName + ".plus";
        }
        return null;
    }

    /**
     * The range runs from the first to the last price, so prices are assumed sorted by
     * amount, as parsePrices leaves them; equal ends give a single price, e.g. "$5.00", otherwise
     * "$5.00-$9.99".
     */
    static String formatPriceRange(Monster offer) {
        // Stays null when the offer has no prices.
        String result = null;
        if (offer.getPricesLength() > 0) {
            try {
                // Compares the two end prices as exact floats, so only identical amounts collapse
                // to a single price.
                if (offer.getPrice(0).value() == offer.getPrice(offer.getPricesLength() - 1).value()) {
                    result = formatPrice(offer.getPrice(0));
                } else {
                    result = formatPrice(offer.getPrice(0)) + "-" + formatPrice(offer.getPrice(offer.getPricesLength() - 1));
                }
            } catch (NullPointerException npe) {
            }
        }
        return result;
    }

    /**
     * Formats the amount as US dollars, e.g. 5.0 gives "$5.00"; a zero amount gives an empty
     * string instead of "$0.00".
     */
    private static String formatPrice(LabelTable price) {
        NumberFormat usdCurrencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
        return price.value() != 0f ? usdCurrencyFormat.format(price.value()) : "";
    }

    /**
     * Reads the id digest that parseJson stores from WootUtils.digestKeys; a scene without a
     * digest never matches.
     */
    static boolean hasSuffix(Scene scene, String suffix) {
        String idDigest = scene.getIdDigest();
        return idDigest != null && idDigest.endsWith(suffix);
    }

    /**
     * Returns the first event whose id starts with the prefix, or null; ids that are null are
     * skipped.
     */
    static ProductTable findEventByPrefix(String prefix, Scene scene) {
        ProductTable match = null;
        for (int i = 0; i < scene.getEventsLength(); i++) {
            ProductTable table = scene.getEvents(i);
            String id = table.id();
            if (id != null && id.startsWith(prefix)) {
                match = table;
                break;
            }
        }
        return match;
    }

    /**
     * Returns the first offer whose id starts with the prefix, or null when none does or the event
     * has no offers.
     */
    static Monster findItemByPrefix(String prefix, ProductTable table) {
        Monster item = null;
        for (int j = 0; j < table.offersLength(); j++) {
            Monster candidate = table.offers(j);
            String tag = candidate.getId();
            if (tag != null && tag.startsWith(prefix)) {
                item = candidate;
                break;
            }
        }
        return item;
    }

    /**
     * Writes the UTF-8 bytes of the string into the builder and returns its offset. A null string,
     * or the logged encoding failure, returns 0, which callers treat as absent by adding a field
     * only when the offset is above 0.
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
     * Copies an existing Weapon into this builder: the tag strings, the tags vector and the URL
     * are created first, and only then is the Weapon table opened and filled.
     */
    private static int encodeGallery(FlatBufferBuilder builder, Weapon weapon) {
        int[] tags = new int[weapon.getTagsLength()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = encodeString(builder, weapon.getTags(i));
        }
        int encodedTags = Weapon.createTagsVector(builder, tags);
        int encodedUrl = encodeString(builder, weapon.getUrl());
        Weapon.startWeapon(builder);
        Weapon.addHeight(builder, weapon.getHeight());
        Weapon.addTags(builder, encodedTags);
        Weapon.addUrl(builder, encodedUrl);
        Weapon.addWidth(builder, weapon.getWidth());
        return Weapon.endWeapon(builder);
    }

    /**
     * Gathers one photo's fields while its JSON object is read, because the Weapon table can only
     * be built after its strings exist; fields missing from the JSON stay 0 or null.
     */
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
     * Height and width are each cast to short, so values above 32767
     * wrap.
     */
    private static int[] parsePhotos(FlatBufferBuilder builder, JsonReader reader, boolean muteNoise) throws IOException {
        ArrayList<Photo> photos = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            Photo photo = new Photo();
            while (reader.hasNext()) {
                // Keys other than Url, Height, Width and Tags are skipped, so extra fields in the
                // feed do not stop the parse.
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
        if (muteNoise) {
            usable = (ArrayList<Photo>) usable.subList(0, 1);
        }
        // Stays null when the JSON array was empty, which tells the caller to leave the photos
        // field out.
        int[] galleryList = null;
        if (usable.size() > 0) {
            galleryList = new int[usable.size()];
            for (int i = 0; i < usable.size(); i++) {
                Photo photo = usable.get(i);
                // A photo without tags still gets a tags vector, just an empty one.
                int[] tagList = new int[photo.tags != null ? photo.tags.length : 0];
                for (int t = 0; t < tagList.length; t++) {
                    tagList[t] = encodeString(builder, photo.tags != null ? photo.tags[t] : "");
                }
                int encodedTags = Weapon.createTagsVector(builder, tagList);
                int encodedUrl = encodeString(builder, photo.url);
                Weapon.startWeapon(builder);
                Weapon.addHeight(builder, (short) photo.height);
                Weapon.addTags(builder, encodedTags);
                Weapon.addUrl(builder, encodedUrl);
                Weapon.addWidth(builder, (short) photo.width);
                galleryList[i] = Weapon.endWeapon(builder);
            }
        }
        return galleryList;
    }

    /**
     * Copies a LabelTable by creating its label string before opening the new table, then setting
     * the label and the value.
     */
    private static int encodePrice(FlatBufferBuilder builder, LabelTable offer) {
        int encodeCurrency = encodeString(builder, offer.label());
        LabelTable.startLabelTable(builder);
        LabelTable.addLabel(builder, encodeCurrency);
        LabelTable.addValue(builder, offer.value());
        return LabelTable.endLabelTable(builder);
    }

    /**
     * Holds one sale item until the list is sorted. The id field is the builder offset of the id
     * string rather than the id itself, since that string has to exist before the LabelTable is
     * opened; a missing SalePrice stays 0.
     */
    private static class SaleItem {
        int id;
        float salePrice;

    }

    /**
     * Reads sale items and encodes them as LabelTables sorted by ascending sale price, with the
     * item id stored in the label field.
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
                        // The id string is written to the builder at read time, so only its offset
                        // has to be kept for the sort.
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
        // Sorting here is what lets formatPriceRange treat the first and last prices as the
        // price range.
        Collections.sort(saleItems, new Comparator<SaleItem>() {
            // Float.compare gives ascending order, e.g. 9.99, 5.00 and 7.50 become 5.00, 7.50,
            // 9.99; Collections.sort is stable, so equal prices keep their feed order.
            @Override
            public int compare(SaleItem lhs, SaleItem rhs) {
                return compareSales(lhs, rhs);
            }

            public int compareSales(SaleItem a, SaleItem b) {
                return Float.compare(a.salePrice, b.salePrice);
            }
        });
        // Builds one LabelTable per item in sorted order, labelled with the item's id offset; an
        // empty array gives an empty result.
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
     * Copies the bytes the buffer has left into a new array, which moves the buffer's position to
     * its end; it returns null when nothing is left, so callers only call it when the length is
     * above 0.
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
     * Re-encodes an existing offer into this builder. Features, specs and write-up are copied byte
     * for byte, so they keep the compressed form parseItem stored, while strings, prices and
     * photos are rebuilt through encodeString, encodePrice and encodeGallery. Every child is
     * created before startMonster.
     */
    private static int encodeItem(FlatBufferBuilder builder, Monster offer) {
        int encodeDiscussionUrl = encodeString(builder, offer.getDiscussionUrl());

        int encodeFeatures = 0;
        if (offer.getFeaturesLength() > 0) {
            encodeFeatures = builder.createByteVector(toBytes(offer.getFeaturesBuffer()));
        }

        int encodeId = encodeString(builder, offer.getId());

        int[] encodePrices = new int[offer.getPricesLength()];
        for (int i = 0; i < encodePrices.length; i++) {
            encodePrices[i] = encodePrice(builder, offer.getPrice(i));
        }

        int encodedPriceList = Monster.createPricesVector(builder, encodePrices);

        short encodePercentageRemaining = offer.getPercentageRemaining();

        int[] encodePhotos = new int[offer.getPhotosLength()];
        for (int i = 0; i < encodePhotos.length; i++) {
            encodePhotos[i] = encodeGallery(builder, offer.getPhoto(i));
        }
        int encodedPhotos = Monster.createPhotosVector(builder, encodePhotos);

        boolean encodeSoldOut = offer.isSoldOut();

        int encodeSpecs = 0;
        if (offer.getSpecsLength() > 0) {
            encodeSpecs = builder.createByteVector(toBytes(offer.getSpecsBuffer()));
        }

        int encodeTitle = encodeString(builder, offer.getTitle());

        int encodeUrl = encodeString(builder, offer.getUrl());

        int encodeWriteUp = 0;
        if (offer.getWriteUpLength() > 0) {
            encodeWriteUp = builder.createByteVector(toBytes(offer.getWriteUpBuffer()));
        }

        Monster.startMonster(builder);
        if (encodeDiscussionUrl > 0) {
            Monster.addDiscussionUrl(builder, encodeDiscussionUrl);
        }
        if (encodeFeatures > 0) {
            Monster.addFeatures(builder, encodeFeatures);
        }
        if (encodeId > 0) {
            Monster.addId(builder, encodeId);
        }
        if (encodedPriceList > 0) {
            Monster.addPrices(builder, encodedPriceList);
        }
        // Percentage remaining and sold-out are written whatever their values, unlike the offset
        // fields above, which are added only when present.
        Monster.addPercentageRemaining(builder, encodePercentageRemaining);
        if (encodedPhotos > 0) {
            Monster.addPhotos(builder, encodedPhotos);
        }
        Monster.addSoldOut(builder, encodeSoldOut);
        if (encodeSpecs > 0) {
            Monster.addSpecs(builder, encodeSpecs);
        }
        if (encodeTitle > 0) {
            Monster.addTitle(builder, encodeTitle);
        }
        if (encodeUrl > 0) {
            Monster.addUrl(builder, encodeUrl);
        }
        if (encodeWriteUp > 0) {
            Monster.addWriteUp(builder, encodeWriteUp);
        }

        return Monster.endMonster(builder);
    }

    /**
     * Expects the reader to be inside one offer object; parseItems consumes its braces. It fills
     * the offset locals as keys arrive, in any order, then builds the Monster once the object's
     * last key has been read. Each raw offer id is added to indexTags in feed order.
     */
    private static int parseItem(FlatBufferBuilder builder, JsonReader reader, ArrayList<String> indexTags) throws IOException {
        int discussionUrl = 0, encodeFeatures = 0, encodeId = 0, encodePriceList = 0, encodePercentageRemaining = -1;
        int encodePhotos = 0, encodeSpecs = 0, encodeTitle = 0, encodeUrl = 0, encodeWriteUp = 0;
        boolean encodeSoldOut = false;
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "DiscussionUrl":
                    discussionUrl = encodeString(builder, reader.nextString());
                    break;
                case "Features":
                    String features = reader.nextString();
                    // Only text longer than 10 characters is compressed and stored; a shorter or
                    // null value leaves the field out, e.g. "Free ship" at 9 characters is
                    // dropped.
                    if (features != null && features.length() > 10) {
                        encodeFeatures = builder.createByteVector(WootUtils.compress(features));
                    }
                    break;
                case "Id":
                    String rawId = reader.nextString();
                    indexTags.add(rawId);
                    encodeId = encodeString(builder, rawId);
                    break;
                case "Items":
                    // The prices vector can be made here because no table is open while keys are
                    // being read; parsePrices has already sorted it by sale price.
                    encodePriceList = Monster.createPricesVector(builder, parsePrices(builder, reader));
                    break;
                case "PercentageRemaining":
                    encodePercentageRemaining = reader.nextInt();
                    break;
                case "Photos":
                    int[] encodedPhotos = parsePhotos(builder, reader, false);
                    if (encodedPhotos != null) {
                        encodePhotos = Monster.createPhotosVector(builder, encodedPhotos);
                    }
                    break;
                case "SoldOut":
                    encodeSoldOut = reader.nextBoolean();
                    break;
                case "Specs":
                    String specs = reader.nextString();
                    if (specs != null && specs.length() > 10) {
                        encodeSpecs = builder.createByteVector(WootUtils.compress(specs));
                    }
                    break;
                case "Title":
                    encodeTitle = encodeString(builder, reader.nextString());
                    break;
                case "Url":
                    encodeUrl = encodeString(builder, reader.nextString());
                    break;
                case "WriteUp":
                    String writeUp = reader.nextString();
                    if (writeUp != null && writeUp.length() > 10) {
                        encodeWriteUp = builder.createByteVector(WootUtils.compress(writeUp));
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        // By this point every string and vector exists, so the Monster table can be opened and
        // filled without nesting.
        Monster.startMonster(builder);
        if (discussionUrl > 0) {
            Monster.addDiscussionUrl(builder, discussionUrl);
        }
        if (encodeFeatures > 0) {
            Monster.addFeatures(builder, encodeFeatures);
        }
        if (encodeId > 0) {
            Monster.addId(builder, encodeId);
        }
        if (encodePriceList > 0) {
            Monster.addPrices(builder, encodePriceList);
        }
        // PercentageRemaining is stored as a short; without it -1, the field's default, stores none.
        Monster.addPercentageRemaining(builder, (short) encodePercentageRemaining);
        if (encodePhotos > 0) {
            Monster.addPhotos(builder, encodePhotos);
        }
        Monster.addSoldOut(builder, encodeSoldOut);
        if (encodeSpecs > 0) {
            Monster.addSpecs(builder, encodeSpecs);
        }
        if (encodeTitle > 0) {
            Monster.addTitle(builder, encodeTitle);
        }
        if (encodeUrl > 0) {
            Monster.addUrl(builder, encodeUrl);
        }
        if (encodeWriteUp > 0) {
            Monster.addWriteUp(builder, encodeWriteUp);
        }

        return Monster.endMonster(builder);
    }

    /**
     * Consumes the offers array and returns one Monster offset for each object, in feed order. An
     * empty array gives null, so parseJson leaves the offers field out.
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
     * Rebuilds a reference event in this builder from its end date, id, offers, photos, title and
     * type. The offers and photos vectors are always created, even when empty, before the
     * ProductTable is opened.
     */
    private static int encodeEvent(FlatBufferBuilder builder, ProductTable event) {
        long encodeEndDate = event.endDate();
        int encodeId = encodeString(builder, event.id());
        int[] encodeOffers = new int[event.offersLength()];
        int encodedOfferList;
        for (int i = 0; i < encodeOffers.length; i++) {
            encodeOffers[i] = encodeItem(builder, event.offers(i));
        }
        encodedOfferList = ProductTable.createOffersVector(builder, encodeOffers);
        int[] encodePhotos = new int[event.photosLength()];
        int encodedGalleryList = 0;
        for (int i = 0; i < encodePhotos.length; i++) {
            encodePhotos[i] = encodeGallery(builder, event.photos(i));
        }
        encodedGalleryList = ProductTable.createPhotosVector(builder, encodePhotos);
        int encodeTitle = encodeString(builder, event.title());
        int encodeType = encodeString(builder, event.type());
        ProductTable.startProductTable(builder);
        ProductTable.addEndDate(builder, encodeEndDate);
        if (encodeId > 0) {
            ProductTable.addId(builder, encodeId);
        }
        if (encodedOfferList > 0) {
            ProductTable.addOffers(builder, encodedOfferList);
        }
        if (encodedGalleryList > 0) {
            ProductTable.addPhotos(builder, encodedGalleryList);
        }
        if (encodeTitle > 0) {
            ProductTable.addTitle(builder, encodeTitle);
        }
        if (encodeType > 0) {
            ProductTable.addType(builder, encodeType);
        }
        return ProductTable.endProductTable(builder);
    }

    /**
     * Parses the event feed into a Scene, carrying over unexpired events of the reference
     * scene that are missing from the feed.
     */
    static Scene parseJson(InputStream stream, String type, String origin, Scene reference) {
        // This timestamp is passed into the Scene by createScene and also times the whole parse
        // for the debug log.
        long start = System.currentTimeMillis();
        // The builder starts with a one-mebibyte buffer; every table of the result shares it.
        FlatBufferBuilder builder = new FlatBufferBuilder(1024 * 1024);
        // The scene type string is written first, while no table is open.
        int encodeType = encodeString(builder, type);
        // Collects the offsets of the finished event tables in the order the events appear.
        ArrayList<Integer> schedule = new ArrayList<>();
        // indexTags receives every event id and offer id, which are digested at the end, while
        // tagLookup keeps only event ids from the feed for the reference check.
        ArrayList<String> indexTags = new ArrayList<>();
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
            // The feed's top level must be an array of event objects.
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                // These locals are reset for each event, so a missing or unparsable date ends up
                // as 0 and a missing field stays at offset 0.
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
                            // Ids enter indexTags in the order the JSON keys arrive, so an event's
                            // id comes before its offers' ids only when "Id" precedes "Offers" in
                            // that object.
                            indexTags.add(rawId);
                            tagLookup.add(rawId);
                            break;
                        case "Offers":
                            int[] encodedOffers = parseItems(builder, reader, indexTags);
                            if (encodedOffers != null) {
                                encodeOffers = ProductTable.createOffersVector(builder, encodedOffers);
                            }
                            break;
                        case "Photos":
                            int[] encodedPhotos = parsePhotos(builder, reader, false);
                            if (encodedPhotos != null) {
                                encodePhotos = ProductTable.createPhotosVector(builder, encodedPhotos);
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
                // The event table is built after its closing brace has been read, when all its
                // children already exist.
                ProductTable.startProductTable(builder);
                ProductTable.addEndDate(builder, encodeEndDate);
                ProductTable.addStartDate(builder, encodeStartDate);
                if (encodeId > 0) {
                    ProductTable.addId(builder, encodeId);
                }
                if (encodeOffers > 0) {
                    ProductTable.addOffers(builder, encodeOffers);
                }
                if (encodePhotos > 0) {
                    ProductTable.addPhotos(builder, encodePhotos);
                }
                if (encodeTitle > 0) {
                    ProductTable.addTitle(builder, encodeTitle);
                }
                if (encodeTypeCode > 0) {
                    ProductTable.addType(builder, encodeTypeCode);
                }
                schedule.add(ProductTable.endProductTable(builder));
            }
            reader.endArray();
            // A reference event is carried over only when its id is not among the feed's event ids
            // and its end date is later than now; e.g. with feed ids a and b, a reference event c
            // that ends tomorrow is appended after the feed events. Only the carried event's id,
            // not its offers' ids, joins indexTags.
            if (reference != null) {
                for (int i = 0; i < reference.getEventsLength(); i++) {
                    ProductTable reusedEvent = reference.getEvents(i);
                    if (!tagLookup.contains(reusedEvent.id()) && reusedEvent.endDate() > System.currentTimeMillis()) {
                        AppLog.debug("Adding unexpired event " + reusedEvent.title());
                        schedule.add(encodeEvent(builder, reusedEvent));
                        indexTags.add(reusedEvent.id());
                    }
                }
            }
            // The digest covers every collected id, including carried-over event ids, and is
            // stored as the scene's id digest that hasSuffix checks.
            String encodeIdIndex = WootUtils.digestKeys(indexTags);
            int[] encodeSchedule = new int[schedule.size()];
            for (int i = 0; i < encodeSchedule.length; i++) {
                encodeSchedule[i] = schedule.get(i);
            }
            // The origin string, the events vector and the digest string are created before
            // createScene opens the root table.
            int encodeCaption = encodeString(builder, origin);
            int encodedSchedule = Scene.createEventsVector(builder, encodeSchedule);
            int encodeIdTag = encodeString(builder, encodeIdIndex);
            builder.finish(Scene.createScene(builder, encodeType, encodeCaption, encodedSchedule, start, encodeIdTag));
            // The returned Scene reads straight from the builder's finished buffer.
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
     * Parses the timestamp text as UTC with a literal T and Z and returns epoch milliseconds; text
     * that fails to parse prints its stack trace and gives 0. A new formatter is made on each
     * call, so no SimpleDateFormat instance is ever shared.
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
