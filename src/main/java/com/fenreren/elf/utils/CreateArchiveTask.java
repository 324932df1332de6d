package com.fenreren.elf.utils;

import com.fenreren.product.ProductTask;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

/**
 * A generic utility class task that can create an archive from a glob of files
 */
public class CreateArchiveTask extends ProductTask {

	// Input files, which can be references to other files with Ant
	private final ArrayList fileSetVect = new ArrayList();

	@Override
	protected ArchiveGenerator newProduct() {
		return new ArchiveGenerator();
	}

	@Override
	public ArchiveGenerator getProduct() {
		return (ArchiveGenerator)super.getProduct();
	}

	@Override
	public ArchiveGeneratorOptions getOptions() {
		return getProduct().getGeneratorOptions();
	}

	public void setOutputDir(String outputDir) {
		getOptions().outputDir = outputDir;
	}

	public void setOutputName(String outputName) {
		getOptions().baseName = outputName;
	}

	public void setSuffix(String suffix) {
		getOptions().extension = suffix;
	}

	/**
	 * Ant calls this once per nested fileset element, and the order is kept.
	 */
	public void addFileset(FileSet fileSet) {
		fileSetVect.add(fileSet);
	}

	/**
	 * Collects the files of all filesets into the options, then runs the product.
	 */
	@Override
	public void execute() {
		// Collect all file paths given for inclusion
		StringBuilder builder = new StringBuilder();
		for (Object fileSetObj : fileSetVect) {
			FileSet fileSet = (FileSet)fileSetObj;
			// Patterns resolve against each fileset's own base directory.
			DirectoryScanner dirScanner = fileSet.getDirectoryScanner(getProject());
			for (String fileName : dirScanner.getIncludedFiles()) {
				File containingDir = dirScanner.getBasedir();
				File file = new File(containingDir, fileName);
				String path = file.getAbsolutePath();
				
				// Each match becomes an absolute path followed by File.pathSeparatorChar, the last
				// one included, e.g. "/a/x.o:/a/y.o:" on Unix. With no matches the list is empty.
				builder.append(path);
				builder.append(File.pathSeparatorChar);
			}
		}

		// Set these file paths into the options
		String filePathList = builder.toString();
		// The options must hold the list before super.execute runs the product.
		getOptions().setPathList(filePathList);

		super.execute();
	}
}
