package com.ericsson.bigdata.mapper.redis.hash;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class SmartUpdaterHash {

    static final String redisHost = "localhost";
    static final int redisDb = 13;
    static final int redisPort = 6379;
    static final long sleepBetweenUpdates = 500;
    static Map<String, String> keyValue = new HashMap<String, String>();
    /**
     * Opened when the class loads, before main runs.
     */
    public static Jedis remoteJedis = new Jedis(redisHost, redisPort);

    public static Map<String, Map<String, String>> readData(String file, String type) throws IOException{
        // file format is a simple tab separated file, first line is the header
        //example
        // header: key col1 col2
        // data:   k1  v1   v2
        // gives : Map["k1":Map["col1":"v1", "col2":"v2"]]
        // empty values are skipped

        BufferedReader reader = new BufferedReader(new FileReader(file));

        int linenum = 0;
        Map<String,Map<String, String> > keyValue = new HashMap<String,Map<String, String> >();
        List<String> columnNames = new ArrayList<String>();
        String line;
        while ((line = reader.readLine()) != null) {
            String[] wordList = line.split("\t");
            // The first line is the header; its first column names the key and is never stored as
            // a field.
            if (linenum == 0){
                for (int i=0; i<wordList.length; i++){
                    columnNames.add(wordList[i]);
                }
            } else{
                Map<String, String> record = new HashMap<String, String>();
                // Starts at 1 because column 0 is the key; a data row longer than the header
                // throws IndexOutOfBoundsException.
                for (int i=1; i<wordList.length; i++){

                    // Empty cells are skipped so the record compares equal to a Redis hash, which
                    // keeps no empty fields.
                    if (!wordList[i].isEmpty()){
                        record.put(columnNames.get(i),wordList[i]);
                    }
                }
                // A duplicate key replaces the earlier row, so the last occurrence wins.
                keyValue.put(wordList[0], record);
            }
            linenum++;

        }
        reader.close();
        return keyValue;
    }
    /**
     * @param args args[0]: text file (tsv) with columns names:
     *             key value1 value2 ...
     *             args[1]: channel
     */
    public static void main(String[] args) {

        try {
            remoteJedis.select(redisDb);

            Map<String,Map<String, String> > keyValue = readData(args[0], args[1]);
            // Update Redis database
            int cnt = 0;
            for (String key : keyValue.keySet()) {
                String redisKey = args[1] + ":" + key;
                System.out.println("key:<" + redisKey + ">");
                if (remoteJedis.exists(redisKey)) {
                    // key is already present
                    System.out.println("\tkey exists in redis");
                    Map<String, String> redisValue = remoteJedis.hgetAll(redisKey);
                    System.out.println("answer from redis: <" + redisValue + ">");
                    // Hash equality is order-independent, so only differing field sets or values
                    // trigger a rewrite.
                    if (!redisValue.equals(keyValue.get(key))) {
                        System.out.println("\tredis data and file input differs for same key");

                        // update the map
                        remoteJedis.del(redisKey);
                        // A row with no field (all its cells empty) leaves the key deleted; Redis
                        // rejects an empty hash.
                        if (!keyValue.get(key).isEmpty()) {
                            remoteJedis.hmset(redisKey, keyValue.get(key));
                        }
                        // publish a message to notify other mediation jobs about
                        // the new state
                        remoteJedis.publish(args[1], key);
                    } else {
                        System.out.println("\tredis data and file input equals");
                    }
                } else {
                    System.out.println("\tno such key in redis");
                    // New keys are not published, so mappers that have cached a miss for them keep
                    // returning an empty map. A blank line or a row of empty cells writes nothing.
                    if (!keyValue.get(key).isEmpty()) {
                        remoteJedis.hmset(redisKey, keyValue.get(key));
                    }
                }
                cnt++;
                // Throttles writes: 10000 records take at least 5000 seconds.
                Thread.sleep(sleepBetweenUpdates);
                if (cnt % 10000 == 0) {
                    System.out.println(cnt + " records updated in Redis db.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
