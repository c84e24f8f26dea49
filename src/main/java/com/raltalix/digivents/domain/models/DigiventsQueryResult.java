package com.raltalix.digivents.domain.models;

import java.util.ArrayList;
import java.util.Map;

/** The rows of a server query; numeric values are kept as {@code Double} (Gson's default). */
public class DigiventsQueryResult extends ArrayList<Map<String, Object>> {
}
