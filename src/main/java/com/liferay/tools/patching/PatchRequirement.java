/*
 * Parses one requirement string such as "portal>=10" into a component, a comparator and a version,
 * then checks it against a set of patches. checkRequirements looks only at other installable
 * patches of the same component and returns on the first that decides the outcome; toString
 * renders the same rule as text.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatchRequirement {
	
	public PatchRequirement(String requirement) {
        // With find, the match may lie anywhere in the string; "my-comp-5" gives component
        // "my-comp", separator "-" and version "5", since the greedy component group gives back
        // only the last separator run.
        Matcher m = _pattern.matcher(requirement);
	
        if (!m.find()) {
        	throw new IllegalArgumentException();
        }
        // A leading "!" overrides the separator and a bare "-" means equality, so "!x-3" excludes
        // version 3 while "x-3" requires it.
        if (m.group(1).equals("!")) {
        	_comparator = "!";
        } else if (m.group(3).equals("-")) {
        	_comparator = "=";
        } else {
        	_comparator = m.group(3);
        }
		_component = m.group(2);
		// Integer.valueOf throws NumberFormatException when the digits overflow an int.
		_version = Integer.valueOf(m.group(4));

	}
	
	/**
	 * Looks only at installable patches, other than the actual one, and with the same component.
	 */
	public boolean checkRequirements(Patch[] patches, Patch actual) {
		// Each requirement has one comparator, so the first deciding patch ends the scan: ">"
		// passes on any newer patch, "<" fails on any patch at or above the version.
		for (Patch patch : patches) {
			
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE &&
					!patch.getManifestId().equals(actual.getManifestId()) &&
					 patch.getComponent().equals(_component)) {
			
				if ((_comparator.equals("=")) && (patch.getVersion()==_version)) {	
						return true;
				}
				
				if ((_comparator.equals("!")) && (patch.getVersion()==_version)) {	
					return false;
				}
				
				if ((_comparator.equals(">")) && (patch.getVersion()>_version)) {	
					return true;
				}
				
				if ((_comparator.equals(">=")) && (patch.getVersion()>=_version)) {	
					return true;
				}
				
				if ((_comparator.equals("<")) && (patch.getVersion()>=_version)) {	
					return false;
				}
				
				if ((_comparator.equals("<=")) && (patch.getVersion()>_version)) {	
					return false;
				}
			}
		}
		
		// With no match, "=", ">" and ">=" fail, while "!", "<" and "<=" pass, as only a patch of the
		// version they exclude blocks them.
		if ((_comparator.charAt(0)=='>') || (_comparator.charAt(0)=='=')) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		if (_comparator.equals("!")) {
			return "cannot be installed together with " + _component + "-" + _version;
		}
		if (_comparator.equals("=")) {
			return "requires " + _component + "-" + _version;
		}
		if (_comparator.equals(">")) {
			return "needs newer than version " + _version + " from component " + _component;
		}
		if (_comparator.equals(">=")) {
			return "needs at least version " + _version + " from component " + _component;
		}
		if (_comparator.equals("<")) {
			return "cannot be installed with " + _component + " patches version " + _version + " or newer"; 
		}
		if (_comparator.equals("<=")) {
			return "cannot be installed with " + _component + " patches newer than version " + _version;
		}
		return "requirement is unkwnon";
	}
	
	private String _comparator;
	private String _component;
	private int _version;
	
	private static Pattern _pattern = Pattern.compile("(!?)([^<>]+)([<>=-]+)([0-9]+)");
}
