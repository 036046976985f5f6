package de.syrivo.mailarchive.rest.tools;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.QueryWrapperFilter;

/**
 * Caches and returns Filters for a given query to avoid to much time needed to create
 * a filter.
 *
 */
public class BennoFilterManager {
	private static final Logger LOGGER = LogManager.getLogger(BennoFilterManager.class);
	private static BennoFilterManager instance;
	
	//Our cache for the Filters
	private HashMap<String, CachingWrapperFilter> filters = new HashMap<String, CachingWrapperFilter>();
	
	
	private QueryParser parser;
	
	/**
	 * Only a private Constructor
	 */
	private BennoFilterManager(QueryParser parser){
		//We need a Parser to create the Filters
		this.parser = parser;
	}
	
	/**
	 * Creates a New BennoFilterManager if non exist
	 */
	public static BennoFilterManager getInstance(QueryParser parser){
		if (instance ==  null){
			instance = new BennoFilterManager(parser);
		}
		return instance;
		
	}
	/**
	 * Gets a Filter for a given query
	 */
	public CachingWrapperFilter getFilter(String filterQuery){
		//If there is no Filter for given Query yet
		if (!this.filters.containsKey(filterQuery)){
			try{
			//We need lowercaseExpandedTerms to be set to false while parsing for filtering
			parser.setLowercaseExpandedTerms(false);
			//Create a new CachingWrapperFilter (caches the results of the wrapped Filter)
			Filter filter = new QueryWrapperFilter(parser.parse(filterQuery));
			CachingWrapperFilter cachingfilter = new CachingWrapperFilter(filter);
			//Save the instantiated Filter in the cache
			this.filters.put(filterQuery, cachingfilter);
			LOGGER.debug("Created a new Filter for filterQuery: "+ filterQuery);
			LOGGER.debug("Created filter is:"+ cachingfilter.toString());
			//After parsing the Filter set lowercaseExpandedTerms back to true
			parser.setLowercaseExpandedTerms(true);
			}catch (ParseException pex){
				LOGGER.warn("ParseException: "+ pex);
				return null;
			}
			
		}
		//Return the Filter for the given query
		return this.filters.get(filterQuery);
		
		
	}	
}
