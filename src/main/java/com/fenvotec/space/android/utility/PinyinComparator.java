/*
 * Orders Displayable objects, Strings, java.io.File objects or the app's fs.File objects by name.
 * Each char is turned into its first Hanyu Pinyin reading, or into the uppercased char itself, so
 * Chinese names sort by pronunciation and Latin names sort without regard to case. The sort option
 * chosen at construction only decides whether the result is reversed.
 */
package com.fenvotec.space.android.utility;

import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.model.Displayable;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinyinComparator implements Comparator<Object> {
    /**
     * Only ALPHABET_Z_TO_A changes behaviour; any other option gives ascending order.
     */
    private SpaceApplication.FileSortOption mSort;
    
    public PinyinComparator() {
    	this(SpaceApplication.FileSortOption.ALPHABET_A_TO_Z);
    }
    
    public PinyinComparator(SpaceApplication.FileSortOption sort) {
    	this.mSort = sort;
    }
    
    @Override
    public int compare(Object object1, Object object2) {
        int ret = this.compare(object1, object2, 0);
        
        // The result is reduced to a sign and flipped, so descending order needs no second
        // comparator.
        if (mSort == SpaceApplication.FileSortOption.ALPHABET_Z_TO_A) {
        	if (ret > 0) {
        		ret = -1;
        	} else if (ret < 0) {
        		ret = 1;
        	}
        }
        
        return ret;
    }
    
    /**
     * Two objects that aren't of the same supported kind compare as 0, so such a pair keeps its
     * relative order under a stable sort.
     */
    private int compare(Object object1, Object object2, int offset) {
    	String string1;
        String string2;
        
        if (object1 instanceof Displayable && object2 instanceof Displayable) {
            string1 = ((Displayable)object1).getDisplayName();
            string2 = ((Displayable)object2).getDisplayName();
        } else if (object1 instanceof String && object2 instanceof String) {
            string1 = (String)object1;
            string2 = (String)object2;
        } else if (object1 instanceof File && object2 instanceof File) {
            string1 = ((File) object1).getName();
            string2 = ((File) object2).getName();	
        } else if (object1 instanceof com.fenvotec.space.android.fs.File 
        		&& object2 instanceof com.fenvotec.space.android.fs.File) {
            string1 = ((com.fenvotec.space.android.fs.File) object1).getName();
            string2 = ((com.fenvotec.space.android.fs.File) object2).getName();	
        } else {
            return 0;
        }

        for (int i = offset; i < string1.length() && i < string2.length(); i++) {
            int cp1 = string1.charAt(i);
            int cp2 = string2.charAt(i);
            
            String ret1;
            String ret2;
            
            // The first position where the mapped strings differ decides the order. For example,
            // "a" and "B" map to "A" and "B", so the result is negative.
            if (!(ret1 = toCapitalizedPinyin((char) cp1)).equals(ret2 = toCapitalizedPinyin((char) cp2))) {
                if (!Character.isSupplementaryCodePoint(cp1) && !Character.isSupplementaryCodePoint(cp2)) {
                    return ret1.compareTo(ret2);
                }

                return cp1 - cp2;
            }
        }
        
        // When one name is a prefix of the other under this mapping, the shorter name comes first.
        return string1.length() - string2.length();
    }

    /**
     * Characters that have several readings always use the first element of the array. A
     * non-Chinese character falls back to its own upper-case form.
     */
    public static String toCapitalizedPinyin(char c) {
        String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyins == null) {
            return String.valueOf(c).toUpperCase(Locale.US);
        }
        return pinyins[0].toUpperCase(Locale.US);
    }
}
